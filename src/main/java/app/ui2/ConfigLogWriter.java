package app.ui2;

import android.content.Context;

import app.util.LogExporter;

import com.android.grafika.gles10.EglConfigInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import ru.ixrevia.transport.writeable.DocumentIntentLauncher;
import ru.ixrevia.transport.writeable.WriteableDocument;

public class ConfigLogWriter {

    private final Context context;
    private EglConfigInfo[] configs;
    private EglConfigInfo selectedConfig;
    private String log;
    private int mode;

    public static void setUp(Context context) {
    }

    public ConfigLogWriter(Context context) {
        this.context = context;
    }

    public void setConfigs(EglConfigInfo[] configs) {
        this.configs = configs;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setSelectedConfig(EglConfigInfo selectedConfig) {
        this.selectedConfig = selectedConfig;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Writes the selected config, every config and the log to an exported document, then shares
     * it.
     */
    public void writeReport() {
        WriteableDocument document = LogExporter.buildDocument(context);
        try (OutputStream os = document.openOutputStream(context);
             Writer writer = new OutputStreamWriter(os)) {
            writer.write("Selected config:\n");
            if (selectedConfig == null) {
                writer.write("null");
            } else {
                writer.write(selectedConfig.toString());
            }
            writer.write("\nConfigs:\n");
            if (configs != null) {
                for (EglConfigInfo config : configs) {
                    writer.write(config.toString());
                    writer.write("\n");
                }
            }
            writer.write("\n\n\nLog:\n");
            // Writing a null log throws NullPointerException, so setLog must be called before
            // this.
            writer.write(log);
            writer.close();
            os.close();
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Waits up to 500 ms before sharing; any interruption is ignored.
        synchronized (this) {
            try {
                wait(500);
            } catch (InterruptedException e) {}
        }
        DocumentIntentLauncher.instance.shareDocument(context, document);
    }

}
