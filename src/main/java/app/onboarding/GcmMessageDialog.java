/*
 * Shows a received message in a dialog as a list of key/value rows. show removes any fragment
 * tagged "dialog", adds the transaction to the back stack and shows a new instance. newInstance
 * packs the sender and the message into the fragment arguments. onCreate reads them back and
 * builds a MessageAdapter, and onCreateView binds that adapter to the list in list_card. An
 * UnknownMessage gives one row per key and is also logged, while any other message becomes a
 * single "dump" row holding its toString.
 */
package app.onboarding;

import ecg.dongle.message.EcgMessage;
import ecg.dongle.message.UnknownMessage;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.ixrevia.ecgdongle.R;

import app.ui.dialog.BaseDialogFragment;

public class GcmMessageDialog 
      extends BaseDialogFragment
{
  private String from;

  private EcgMessage message;
  private ListAdapter adapter;
  private AbsListView listView;
  
  public static GcmMessageDialog show(FragmentManager fm, String from, EcgMessage m) {
    FragmentTransaction ft = fm.beginTransaction();
      Fragment prev = fm.findFragmentByTag("dialog");

      if (prev != null) {
          ft.remove(prev);
      }
      ft.addToBackStack((String)null);
      try {
  GcmMessageDialog dialog = GcmMessageDialog.newInstance(from, m);
  dialog.show(ft, "dialog");
  return dialog;
      }
      catch (Exception ex) {
  return null;
      }
  }
  
  public static GcmMessageDialog newInstance(String from, EcgMessage m) {
    GcmMessageDialog fragment = new GcmMessageDialog();
    Bundle args = new Bundle();
    args.putString("from", from);
    args.putSerializable("message", m);
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      from = getArguments().getString("from");
      message = (EcgMessage)getArguments().getSerializable("message");
    }
    // onCreate runs before onCreateView, so the adapter already exists when the list is bound.
    // With no arguments, from and message stay null.
    adapter = new MessageAdapter(from, message);
   
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().setTitle("Got GCM message");
    View view = inflater.inflate(R.layout.list_card, container, false);
    
    listView = (AbsListView) view.findViewById(android.R.id.list);
    listView.setAdapter(adapter);
    return view;
  }
  
  private class MessageAdapter extends BaseAdapter {
    MessageAdapter(String fromId, final EcgMessage msg) {
      
      if (msg instanceof UnknownMessage) {
        UnknownMessage m = (UnknownMessage) msg;
        keys = m.keys;
        values = m.values;
        StringBuilder sb = new StringBuilder();
        sb.append("got GCM message\n");
        // keys and values are read in parallel, so values must be at least as long as keys.
        // Example: keys {"a","b"} and values {"1","2"} log the header line, then "a": "1" and "b":
        // "2".
        for (int i = 0; i < keys.length; i++) {
          sb.append(String.format("\"%s\": \"%s\"\n", keys[i], values[i]));
        }
        Log.d("EcgDongle", sb.toString());
      } else {
        keys = new String[] { "dump" };
        values = new String[] { msg.toString() };
      }
    }
    
    String[] keys;
    String[] values;
    
    @Override
    public Pair<String, String> getItem(int position) {
      return new Pair<String, String>(keys[position], values[position]);
    }
    
    @Override
    public int getCount() {
      return keys.length;
    }
    
    @Override
    public long getItemId(int position) {
      return position;
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
      TextView text;
      // A recycled row is reused when it is a TextView. Otherwise simple_list_item_1 is inflated,
      // whose root is a TextView, so the cast holds.
      if (v instanceof TextView) {
        text = (TextView) v;
      } else {
        text = (TextView) LayoutInflater.from(parent.getContext())
            .inflate(android.R.layout.simple_list_item_1, parent, false);
      }
      
      text.setText(String.format("%s: %s", keys[position], values[position]));
      return text;
    }
  }
}
