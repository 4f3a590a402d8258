/*
 * Shows a command picker, a run button and a scrolling log of timestamped messages broadcast
 * in-process under "worker_log". onCreate wires the views and calls setupCommands, which sets the
 * spinner adapter and selection listener and registers LogReceiver with LocalBroadcastManager;
 * onDestroy unregisters it. Each broadcast reaches appendLog, which rebuilds the text and scrolls
 * to the end.
 */
package com.pririvia.log;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririvia.Resources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ToolsScreen extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private TextView logView;
	private ArrayList<String> commands;
	private Spinner commandSpinner;
	private Button runButton;
	private String selectedCommand;

	/**
	 * Registration in setupCommands and removal in onDestroy must stay paired.
	 */
	private BroadcastReceiver logReceiver = new LogReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Resources.LayoutRes.tools);

		commandSpinner = (Spinner) findViewById(Resources.IdRes.commands_list);
		runButton = (Button) findViewById(Resources.IdRes.run_btn);

		runButton.setOnClickListener(this);

		logView = (TextView) findViewById(Resources.IdRes.logs_tools);
		logView.setMovementMethod(new ScrollingMovementMethod());

		setupCommands();
	}

	private void setupCommands() {
		commands = new ArrayList<String>();

		ArrayAdapter<String> commandsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				commands);
		commandsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		commandSpinner.setAdapter(commandsAdapter);
		commandSpinner.setOnItemSelectedListener(this);

		LocalBroadcastManager.getInstance(this).registerReceiver(logReceiver, new IntentFilter("worker_log"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		selectedCommand = commands.get(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {

	}

	final void appendLog(Intent intent) {
		String text = intent.getStringExtra("message");
		if (text != null) {
			// The whole text is copied and replaced per message; the leading and trailing "\n"
			// leave a blank line before entries like "14:03:07:250 - started".
			StringBuilder strBld = new StringBuilder(logView.getText().toString()).append("\n")
					.append(new SimpleDateFormat("HH:mm:ss:SSS").format(new Date())).append(" - ").append(text)
					.append("\n");
			logView.setText(strBld.toString());
			Layout layout = logView.getLayout();
			// getLayout is null before the first layout pass; the text is still set, and only
			// scrolling is skipped.
			if (layout == null) {
				return;
			}
			// getLineTop(lineCount) is the bottom of the last line: 40 lines of 20 px in a 300 px
			// view give 800 - 300 = 500, and shorter content scrolls to 0.
			int scrollAmount = layout.getLineTop(logView.getLineCount()) - logView.getHeight();
			if (scrollAmount > 0) {
				logView.scrollTo(0, scrollAmount);
			} else {
				logView.scrollTo(0, 0);
			}
		}
	}

}
