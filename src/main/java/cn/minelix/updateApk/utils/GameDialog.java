package cn.minelix.updateApk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message with two buttons; a click reports the dialog's type and DialogInterface.BUTTON_POSITIVE
 * for the first button or BUTTON_NEGATIVE for the second.
 */
public class GameDialog extends Dialog {

	public interface OnButtonClickListener {
		void onButtonClick(int type, int button);
	}

	private final int type;
	private final TextView text;
	private final Button first;
	private final Button second;
	private OnButtonClickListener listener;

	public GameDialog(Context ctx, int type) {
		super(ctx);
		this.type = type;
		setCancelable(false);
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		text = new TextView(ctx);
		first = new Button(ctx);
		second = new Button(ctx);
		layout.addView(text);
		layout.addView(first);
		layout.addView(second);
		setContentView(layout);
		first.setOnClickListener(new ButtonClick(DialogInterface.BUTTON_POSITIVE));
		second.setOnClickListener(new ButtonClick(DialogInterface.BUTTON_NEGATIVE));
	}

	public GameDialog setText(String message) {
		text.setText(message);
		return this;
	}

	public GameDialog setButton(String firstLabel, String secondLabel) {
		first.setText(firstLabel);
		second.setText(secondLabel);
		return this;
	}

	public GameDialog setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
		return this;
	}

	private class ButtonClick implements View.OnClickListener {
		private final int button;

		ButtonClick(int button) {
			this.button = button;
		}

		@Override
		public void onClick(View v) {
			dismiss();
			if (listener != null) {
				listener.onButtonClick(type, button);
			}
		}
	}
}
