/*
 * Builds a dismissable card that shows a plain-text dongle connection report and can copy it to
 * the clipboard. The constructor inflates the layout without attaching it. attachTo moves the card
 * into a given container with 8 dp margins, centred at the top when the container is a
 * RelativeLayout. showReport composes the text from an optional error and, when a USB device
 * source exists, a line per USB device with its ids and dongle compatibility status. The close
 * button removes the card from its parent, and attachTo and showReport return this so that calls
 * can be chained.
 */
package app.dongle.view;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.ConnectionError;
import ru.ixrevia.ecgdongle.flavorconfig.CompatibilityStatus;
import ru.ixrevia.transport.device.IDevice;

import app.device.source.DeviceSource;

import dongle.api.ConnectionType;

import app.ui3.AppDependencies;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DongleReportView
{
    private final ConstraintLayout root;

    private final View closeButton;
    private final View copyButton;
    private final TextView reportText;

    public DongleReportView(ViewGroup container)
    {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Inflating with attachToRoot false uses the container only to build layout params;
        // attachTo does the actual adding.
        root = (ConstraintLayout)inflater.inflate(R.layout.dongle_report_view,
                container, false);
        closeButton = root.findViewById(R.id.report_close_button);
        copyButton = root.findViewById(R.id.report_copy_button);
        reportText = root.findViewById(R.id.report_text);

        closeButton.setOnClickListener(this::onCloseClicked);
        copyButton.setOnClickListener(this::copyToClipboard);
        // The card is capped at 480 dp of width.
        root.setMaxWidth((int)(480 * root.getResources().getDisplayMetrics().density));
    }

    /**
     * Used only by attachTo. The ConstraintLayout MATCH_PARENT and WRAP_CONTENT constants are
     * inherited from ViewGroup.LayoutParams, so they carry the same values.
     */
    private DongleReportView attachToRelativeLayout(RelativeLayout container)
    {
        RelativeLayout.LayoutParams
        layoutParams = new RelativeLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // 8 dp in pixels; at density 3.0 this is 24 px on each side.
        int marginPx = (int)(8 * root.getResources().getDisplayMetrics().density);
        layoutParams.bottomMargin = marginPx;
        layoutParams.rightMargin = marginPx;
        layoutParams.topMargin = marginPx;
        layoutParams.leftMargin = marginPx;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        container.addView(root, layoutParams);
        return this;
    }

    private void copyToClipboard(View view)
    {
        Context context = root.getContext();
        CharSequence text = reportText.getText();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The report text serves as both the clip label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    private String describeDevice(UsbDevice device)
    {
        // Ids are printed in decimal with Locale.US, so a vendor id of 4660 appears as "VID:4660"
        // whatever the device locale.
        return String.format(Locale.US,
                "VID:%d PID:%d",
                device.getVendorId(),
                device.getProductId());
    }

    private void onCloseClicked(View view)
    {
        dismiss();
    }

    private HashMap<String, UsbDevice> listUsbDevices()
    {
        // Returns null when no USB device source exists, the same result as a failed lookup.
        if (AppDependencies.instance.getClient().sourceFor(ConnectionType.USB) == null)
            return null;
        UsbManager manager = (UsbManager)root.getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = null;
        // If getSystemService returns null, or getDeviceList throws, the resulting
        // NullPointerException is treated as having no device list.
        try {
            deviceList = manager.getDeviceList();
        }
        catch (NullPointerException e) {
            return null;
        }

        return deviceList;
    }

    private void appendDeviceStatus(StringBuilder stringBuilder)
    {
        // With no USB source nothing is appended, not even the "no devices" line.
        DeviceSource deviceSource = AppDependencies.instance.getClient().sourceFor(ConnectionType.USB);
        if (deviceSource == null)
            return;

        HashMap<String, UsbDevice> deviceList = listUsbDevices();

        // A null or empty list yields a single message without a trailing newline.
        if (deviceList == null || deviceList.size() == 0) {
            stringBuilder.append("No connected devices found");
            return;
        }
        // Each device adds one line "name: VID:x PID:y (status)"; the order follows HashMap
        // iteration and is not stable between calls.
        for (Map.Entry<String, UsbDevice> deviceEntry : deviceList.entrySet()) {
            String name = deviceEntry.getKey();
            UsbDevice device = deviceEntry.getValue();
            // A null result from resolveDevice marks the USB device as not being a dongle.
            IDevice dongleDevice = deviceSource.resolveDevice(device);
            stringBuilder.append(name);
            stringBuilder.append(": ");
            stringBuilder.append(describeDevice(device));

            if (dongleDevice == null) {
                stringBuilder.append(" (Not ECG Dongle)");
            }
            else {
                // Unknown prints "checking", Compatible prints "OK", and any other status prints
                // the non-compatible note.
                CompatibilityStatus status = AppDependencies.instance.checkCompatibility(dongleDevice);
                if (status == CompatibilityStatus.Unknown)
                    stringBuilder.append(" (checking)");
                else if (status == CompatibilityStatus.Compatible)
                    stringBuilder.append(" (ECG Dongle OK)");
                else
                    stringBuilder.append(" (Non-compatible ECG Dongle)");
            }
            stringBuilder.append("\n");
        }
    }

    public DongleReportView attachTo(ViewGroup container)
    {
        // A view can have only one parent, and addView throws IllegalStateException otherwise, so
        // the card is first detached from any previous parent.
        ViewParent parent = root.getParent();
        if (parent instanceof ViewGroup)
            ((ViewGroup)parent).removeView(root);
        if (container instanceof RelativeLayout)
            attachToRelativeLayout((RelativeLayout) container);
        else {
            // Other container types get margins only, with no positioning rules.
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int marginPx = (int) (8 * root.getResources().getDisplayMetrics().density);
            layoutParams.bottomMargin = marginPx;
            layoutParams.rightMargin = marginPx;
            layoutParams.topMargin = marginPx;
            layoutParams.leftMargin = marginPx;
            container.addView(root, layoutParams);
        }
        // Raises the card above its siblings so it draws over them.
        root.bringToFront();
        return this;
    }
    
    public void dismiss()
    {
        ViewParent parent   = root.getParent();
        
        if (parent instanceof ViewGroup)
            ((ViewGroup)parent).removeView(root);
    }
    
    /**
     * The text is fully replaced on each call; a null error omits the error line, and a non-null
     * one shows the enum constant's name.
     */
    public DongleReportView showReport(ConnectionError error)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Dongle connection report\n");
        if (error != null) {
            stringBuilder.append("Error: ");
            stringBuilder.append(error.name());
            stringBuilder.append("\n");
        }
        appendDeviceStatus(stringBuilder);
        reportText.setText(stringBuilder);
        return this;
    }
}
