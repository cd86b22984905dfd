package app.ui2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import ru.ixrevia.common.provider.CustomFileProvider;
import ru.ixrevia.transport.writeable.DocumentIntentLauncher;
import ru.ixrevia.transport.writeable.IReadableDocument;

public class DocumentOpener extends DocumentIntentLauncher {

    @Override
    public Uri resolveUri(Context context, IReadableDocument document) {
        // From Q onward the custom provider builds the URI from the document URI and name instead
        // of a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return CustomFileProvider.buildMediaUri(context, document.getUri(), document.getName());
        }
        return FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".provider",
                new File(document.getFilePath(context))
        );
    }

    @Override
    public boolean launchIntent(Context context, Intent intent) {
        // Starting an activity from a non-activity context needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (SecurityException e) {
            Toast.makeText(context, 2131886357, Toast.LENGTH_SHORT)
                    .show();
        } catch (ActivityNotFoundException e) {
            // For PDFs a separate message is shown when no viewer app is installed.
            if ("application/pdf".equals(intent.getType())) {
                Toast.makeText(context, 2131886167, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(context, 2131886165, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return false;
    }

}
