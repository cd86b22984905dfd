/*
 * Describes one host key question to show the user. state names the host key case. The answer
 * stays null until setAnswer stores the user's choice, and SftpClient reads it back after
 * askHostKey returns.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import ru.ixrevia.ecgdongle.dialog.DialogSpec;

public class HostKeyQuestion extends DialogSpec {
    public final HostKeyState state;
    private FileConflictChoice answer;

    public HostKeyQuestion(HostKeyState state, CharSequence message, String options, String noAskAgain) {
        super(message, options, noAskAgain);
        this.state = state;
    }

    public FileConflictChoice getAnswer() {
        return answer;
    }

    public void setAnswer(FileConflictChoice answer) {
        this.answer = answer;
    }

    public enum HostKeyState {
        Unknown,
        ConfirmFingerprint,
        HostKeyChanged
    }
}
