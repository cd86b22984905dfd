/*
 * A composite control made of a title label, a seek bar and a value label, built from a layout
 * resource in init. The public methods pass straight through to those three views.
 */
package ru.rentavex.view;

import ru.ixrevia.ecgdongle.R;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

public class TitledSeekBar extends LinearLayoutFromResource implements
		SeekBar.OnSeekBarChangeListener{

	TextView titleView, valueView;
	SeekBar seekBar;

	public TitledSeekBar(Context context) {
		super(context);
		init(null);
	}

	public TitledSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	protected void init(AttributeSet attrs)
	{
		// Runs from both constructors after super; the three view fields are null until this
		// point, so the setters rely on it having run.
		setContent(R.layout.v_titled_seekbar);
		titleView = (TextView) findViewById(R.id.title);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		valueView = (TextView) findViewById(R.id.value);
		
		seekBar.setOnSeekBarChangeListener(this);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Each child is switched along with the container, so every part reflects the same enabled
		// state.
		titleView.setEnabled(enabled);
		seekBar.setEnabled(enabled);
		valueView.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		
	}

	////////////////////////////////////////////////////////////  
	//************************** API **********************
	////////////////////////////////////////////////////////////  

	public void setMax(int v)
	{
		seekBar.setMax(v);
	}
	
	public void setTitle(String v)
	{
		titleView.setText(v);
	}
	
	/**
	 * The two setValue overloads are independent: this one sets only the label text, and the int
	 * one sets only the bar position.
	 */
	public void setValue(String v)
	{
		valueView.setText(v);
	}

	public void setValue(int v)
	{
		seekBar.setProgress(v);
	}

	public interface OnSeekListener
	{
		
	}
	
	public void setSeekListener(OnSeekListener listener)
	{
		
	}
}
