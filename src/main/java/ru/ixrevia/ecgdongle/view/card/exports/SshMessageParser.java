/*
 * Converts an SSH host-key message into a HostKeyQuestion that carries styled, localized text and
 * button labels. parse first tries the unknown-host fingerprint prompt, then the changed-host-key
 * warning, and otherwise wraps the raw message as Unknown. Each recognised message is rebuilt line
 * by line with appendLine, which colours parameter values black and indents every line after the
 * first.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.StringRes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.transport.ftp.HostKeyQuestion;

import spans.IndentSpan;

public class SshMessageParser
{
	final Resources resources;

	public SshMessageParser(Resources resources)
	{
		this.resources = resources;
	}

	/**
	 * Appends one localized line and a newline. With a param, only the first occurrence of the
	 * param inside the formatted line is coloured black. Without a param, the whole line is
	 * coloured black only when isImportant is set.
	 */
	private void appendLine(SpannableStringBuilder result, @StringRes int lineId, String param, boolean isImportant)
	{
		int pos = result.length();
		if (param == null)
		{
			result.append(resources.getString(lineId)).append('\n');
			if (isImportant)
				result.setSpan(new ForegroundColorSpan(Color.BLACK), pos, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			String line = resources.getString(lineId, param);
			int paramIndex = line.indexOf(param);
			// indexOf is relative to the line, so the offset of the builder is added. For example,
			// with pos 20 and the param at index 5 in the line, the span starts at 25.
			paramIndex += pos;

			int paramEnd = paramIndex + param.length();
			result.append(line)
					.append('\n');

			result.setSpan(new ForegroundColorSpan(Color.BLACK),
					paramIndex,
					paramEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (pos > 0) // The first line is not indented
		{
			// Converts 8 dp to pixels, so a density of 2.0 gives 16 px; the span covers only the
			// first character of the new line.
			int margin = (int) (8 * resources.getDisplayMetrics().density);
			result.setSpan(new IndentSpan(margin, 0), pos, pos + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private HostKeyQuestion parseHostKeyPrompt(String message)
	{
		// matches() needs the whole message to fit. Because '.' does not cross newlines without
		// DOTALL, at most one line may follow the fingerprint line. The groups are host, key type
		// and fingerprint.
		Pattern pattern = Pattern.compile("The authenticity of host '(.*)' can't be established\\.\\s(.*) key fingerprint is (.*)\\.\\n.*");
		Matcher matcher = pattern.matcher(message);
		if (!matcher.matches() || matcher.groupCount() < 3)
			return null;

		String host = matcher.group(1);
		String keyType = matcher.group(2);
		String fingerprint = matcher.group(3);
		SpannableStringBuilder result = new SpannableStringBuilder();
		appendLine(result, R.string.sshParser_hostKey_authenticityFailed, host, false);
		appendLine(result, R.string.sshParser_hostKey_keyType, keyType, false);
		appendLine(result, R.string.sshParser_hostKey_fingerPrint, fingerprint, false);
		appendLine(result, R.string.sshParser_hostKey_continueQ, null, true);
		// Drops the newline that appendLine added after the final line.
		if (result.charAt(result.length() - 1) == '\n')
			result.replace(result.length() - 1, result.length(), "");

		String colPos = resources.getString(R.string.sshParser_host_key_buttonPos);
		String colNeg = resources.getString(R.string.sshParser_host_key_buttonNeg);
		return new HostKeyQuestion(HostKeyQuestion.HostKeyState.ConfirmFingerprint, result, colPos, colNeg);
	}

	private HostKeyQuestion parseHostKeyChanged(String message)
	{
		// The message must begin exactly with this header line.
		if (!message.startsWith("WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED!\n"))
			return null;

		// find() searches anywhere after the header. The host sits in brackets, the port is digits
		// (possibly none), and the final '.' consumes the last character of the line, so the
		// fingerprint excludes it.
		Pattern pattern = Pattern.compile("The fingerprint for the (.*) key sent by the remote host \\[(.*)\\]:(\\d*) is\\s(.*).");
		Matcher matcher = pattern.matcher(message);
		if (!matcher.find(0) || matcher.groupCount() < 4)
			return null;

		String keyType = matcher.group(1);
		String host = matcher.group(2);
		String port = matcher.group(3);
		String fingerPrint = matcher.group(4);
		// For example, "[h]:2222" yields h and 2222, joined as "h:2222".
		String fullHost = host + ':' + port;

		SpannableStringBuilder result = new SpannableStringBuilder();
		appendLine(result, R.string.sshParser_hostKey_changed_warning1, null,  false);
		appendLine(result, R.string.sshParser_hostKey_changed_warning2, null,  false);
		appendLine(result, R.string.sshParser_hostKey_changed_warning3, fullHost,  false);
		appendLine(result, R.string.sshParser_hostKey_keyType, keyType,  false);
		appendLine(result, R.string.sshParser_hostKey_fingerPrint, fingerPrint,  false);
		appendLine(result, R.string.sshParser_hostKey_changed_continue,null,  true);
		if (result.charAt(result.length() - 1) == '\n')
			result.replace(result.length() - 1, result.length(), "");

		String colPos = resources.getString(R.string.sshParser_hostKey_changed_buttonPos);
		String colNeg = resources.getString(R.string.sshParser_hostKey_changed_buttonNeg);
		return new HostKeyQuestion(HostKeyQuestion.HostKeyState.HostKeyChanged, result, colPos, colNeg);
	}

	public HostKeyQuestion parse(String message)
	{
		HostKeyQuestion check1 = parseHostKeyPrompt(message);
		if (check1 != null)
			return check1;

		HostKeyQuestion check2 = parseHostKeyChanged(message);
		if (check2 != null)
			return check2;


		// The fallback keeps the raw, unstyled message, a fixed "Question" positive label and no
		// negative label.
		return new HostKeyQuestion(HostKeyQuestion.HostKeyState.Unknown, message, "Question", null);
	}


}
