/*
 * Shows a pushed message image full screen inside a host Activity and reports whether the user
 * accepted or dismissed it. show() reads the push id, image file path and source from the
 * Activity's Intent. It builds a dimmed RelativeLayout holding the message image and a close
 * button, and finishes the Activity at once if the id, path or image is missing. Clicks, keys and
 * controller buttons all route through finishWithResult, which passes the choice to the service
 * picked by source and then finishes the Activity. The ready flag blocks all input until two
 * seconds after show().
 */
package com.brisato.lib.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.IControllerInternalService;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class PushMessageView implements BasePage {
	private ControllerService controllerService;
	private BrisatoRecomdService recomdService;

	private Activity activity;

	private ImageView messageView = null;
	private ImageView closeView = null;
	private Bitmap messageBitmap;
	/**
	 * Starts false and becomes true only through the delayed Runnable posted at the end of show().
	 * Nothing resets it, so once set, input stays enabled for the life of this object.
	 */
	private boolean ready = false;
	/**
	 * -1 marks "no id in the Intent"; show() rejects any negative value.
	 */
	private int pushId = -1;
	/**
	 * Selects the receiver of the result: 0 sends it to the controller service, any other value to
	 * the recommendation service.
	 */
	private int source = 0;

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs this object, so the
	 * ready Runnable runs on that thread.
	 */
	private Handler mHandler = new Handler();

	public PushMessageView(Activity ac) {
		activity = ac;
	}

	@Override
	public boolean handleTouch() {
		return false;
	}

	/**
	 * Returns null if the file does not exist, if BitmapFactory cannot decode the data (it returns
	 * null), or if an exception is thrown. The stream is closed in finally on every path that
	 * opened it.
	 */
	private static Bitmap decodeFileBitmap(String path) {
		Bitmap res = null;
		FileInputStream fis = null;
		try {
			File f = new File(path);
			if (!f.exists()) {
				return null;
			}
			fis = new FileInputStream(f);
			res = BitmapFactory.decodeStream(fis);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != fis) try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Returns null when the string is not valid base64 (the exception is caught) or when the
	 * decoded bytes are not an image.
	 */
	private static Bitmap decodeBase64Bitmap(String base64str) {
		Bitmap res = null;
		try {
			byte[] pixels = Base64.decode(base64str, Base64.DEFAULT);
			res = BitmapFactory.decodeByteArray(pixels, 0, pixels.length);
		} catch (Exception e) {
			res = null;
		}
		return res;
	}

	@Override
	public void show() {
		Intent intent = activity.getIntent();
		pushId = intent.getIntExtra("push_id", -1);
		String path = intent.getStringExtra("push_path");
		source = intent.getIntExtra("source", 0);

		// Both values are needed. A missing extra gives -1 or null here, and the Activity closes
		// without showing anything or reporting a result.
		if (pushId < 0 || path == null) {
			Log.e("ShowInfoView", "message id or img is null");
			activity.finish();
			return;
		}

		// Density converts dp to pixels below; for example, 45 dp at density 2.0 gives 90 px of
		// padding on each side.
		DisplayMetrics disMetrics = activity.getResources().getDisplayMetrics();

		RelativeLayout rlLayout = new RelativeLayout(activity);
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlLayout.setLayoutParams(param);
		// ARGB value with alpha 0xAF (175 of 255, about 69% opaque), so the screen behind shows
		// through darkened.
		rlLayout.setBackgroundColor(Color.parseColor("#AF000000"));

		messageView = new ImageView(activity);
		LayoutParams msgParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		msgParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		messageView.setLayoutParams(msgParam);
		// FIT_XY stretches the bitmap to fill the padded area and ignores its aspect ratio.
		messageView.setScaleType(ScaleType.FIT_XY);
		messageView.setPadding((int) (45 * disMetrics.density), (int) (45 * disMetrics.density), (int) (45 * disMetrics.density),
				(int) (45 * disMetrics.density));

		// Decoding happens before setContentView, so a failed decode finishes the Activity without
		// ever showing a half-built layout.
		messageBitmap = decodeFileBitmap(path);
		if (messageBitmap == null) {
			Log.e("ShowInfoView", "msg bitmap is null finish now");
			activity.finish();
			return;
		}
		messageView.setImageBitmap(messageBitmap);
		messageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the message counts as accepting it.
				finishWithResult(true);
			}
		});
		rlLayout.addView(messageView);

		closeView = new ImageView(activity);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeView.setPadding((int) (3 * disMetrics.density), (int) (3 * disMetrics.density), (int) (3 * disMetrics.density),
				(int) (3 * disMetrics.density));
		// Pins the close button 50 dp from the top and right edges of the parent, inside the 45 dp
		// message padding area.
		closeParams.topMargin = (int) (50 * disMetrics.density);
		closeParams.rightMargin = (int) (50 * disMetrics.density);
		// The close icon is built from the embedded base64 string each time show() runs.
		Bitmap closeBmp = decodeBase64Bitmap("iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAABHNCSVQICAgIfAhkiAAAEL9JREFUeJzdnW1wXFd5x//PuXfftCutJMsEJ6EY5wWmdgrNjJtKqQiukxBM1SEez1qyjE0Gk9AQWkybKUz5UKYBUuiUNANhks7EtY0kZ8cmKSqe1sQWrZE0KS2MU8cOM0nqAHZcy5Z3tSvt3tW95+mHvaus1lrdc+/uXUn5zeRDtPe8+Hnu/Z+355xDWIYkk8mIYRg3BAKBdcy8Xkp5K4D3EtGNANoANAMIAQjaSQoADAAZAJPMfB7AmwBe1TTt7Ozs7BuhUOh8IpHILcE/Z1FoqSsAAAcOHIhqmrYewG0A3kNEGwF8AMBqAFEAwmPWFoAZABNEdEZK+d8Afi2EODU7O3t2165d0/Wofy0smQNGRkb0CxcubCCi+wDcC+BDAFobUCcGcBXAKQDHABxds2bNmU2bNpk+l7sgDXdAMpmMW5Z1l5RyGxHdA+Ddja5DBW8x84tCiMOWZf1k586dU40svCEOYGZ67rnn1kkptwLYAuAOAJFGlO2CHIBRAMeEED/Yvn37G0TEfhfquwOSyWS7aZqfAvBZADc3oswaYQCvEdF3pJQH+/v7r/pZmG/GOHr0aGhycvIeIcQXAfwBgIBfZfnELICfSin/vr29/cdbtmwx/Cik7g6w5eZ3pJR7AWxFscu4kskQ0REiemL79u0v11uW6uqA4eHhpkwm80kAXwKwtp55l8O8sA2IfFW3cwAeb25uPtjT0zNTr0zrVuOBgYE2IvoqgAdRHCTVBDPPGZSIIISApmkQQsz9V/4sM0NKCSklLMuClHLOUeV51UgewHeZ+Wv1ahtqrhUz09DQ0IcBfBnAZgB6rXkGAgEEg0EEg0FomgZd1+cZH7j2bS8Zu9wJpmnCsiwUCgUYhgHTrEtX3wRwHMA3+vr6/qNWSarZAUNDQ9uY+QkAN9SSj67rCIfDiEQiCIVC0PWiH4moquQ4UZ7WNE0YhoFcLod8Pl8PZ5wnoof7+vp+WEsmnh3AzHTo0KFPMPOTAG70VDgRAoEAotEompqaEAgEajK4SnnMjNnZWczMzGB6ehqFQqGWLN8kor29vb0veP0SPDlg37594XA4/CfM/CUA73JdKBEikQii0SjC4TA0TfNSjZqxLAv5fB7T09PI5XJeHX+JiB7P5/Pfe+CBB/JuE7ue5GJmso3/dXgwfigUwurVq7F69WrEYrElMz4AaJqGWCw2V59QyFPf4V3M/PVgMPiAl8Suv4ChoaH7mfl7AK5zk04IgVgshng8vqRGXwzTNDE1NYVsNgsppdvkF+024Xk3iVw5wG5wvw2Xmh+JRBCPxxEOh90kWzLy+TzS6TRyOdfLB78hor19fX2HVRMoO2BoaOgjzHwQLoxPRIjFYmhtbYWu6741rvWGiGCaJlKpFLLZrNt6/0ZK2btz585RlYeV2oBkMtnOzH8JF8YXQqCtrQ3t7e3QNG3FGB8ojik0TUN7ezva2trmDfoUuFHTtEcHBgbaVB52zHl4eLjJNM2/BnCPag00TcOqVavQ0tLi9/SArxARWlpasGrVKlftFjP/ERF9dXh4uMnpWUcHTE1N7UZxekGpBrquo6OjA9FoVOXxFUE0GkVHR8fc4FABDcCDtu0WZdHX89ChQ7dLKY9AcWJN0zR0dHQgElluay31IZfL4fLly7AsSzXJOSHEJ3p7e09Ve6DqF3D06NGQlPLPoGh8IQTa29vfscYHir05l23CWmZ+OJlMBqs9UDWndDr9UQD3q5RCRGhtbX1HyU41Sr061baNmfssy7qv2u8LOmD//v2rmHkvFBdTYrEYmptX+rqLOs3NzYjFYsqPM/Pe/fv3r1roxwUdYA+ru1Vyj0Qirt6ICiwAh1Gc3m00x+2ylQW9ROmLdzGw7K42VXGNAwYGBm5hZqVejxAC8XjcTe+gkucMw/gMEe0BcNJrJh44QUR7LMt6EICrqYMSmqYhHo+rtgcaMz84MDBwS+UP16QmovsBXPPgQjQ3NyMcDnsdZB3XNO0rmzZtSnV2dp4D8BcATnvJyCWniejRzs7Oc93d3VftGV1PX2AkEnEjRbcIITZX/nGeA/bt29cK4GMquYVCIbS0tKgWXo4FYJCI9txxxx3/W/pjV1fXfwLYBeCEl0wVOQFgV2dn589Lf7jzzjtft7/AQXiQo3g8rjyLysxbbRvPMc8BoVDoIwB+3ykjIvI8q8nMhwB83n7r59HV1fULTdP8kqMTmqbt6erq+kXlD3ZdPg8PclSSIsU2sNu28RxzDhgZGdEBbAPg2LJEIhGv/f3jQoivdHV1TVZ7wP4q6i1Hp4no0fIvrpKurq5Jr3IUiURUG+QwgG22rQGUOeDixYu3obiovihEhGg06naCak52FnrzK6mzHF0jO9XwKkclmyiy2bY1gDIHMPMWKATKBgIBLw3v84ZhfE7F+CXqJEdVZacanZ2d5yzLeoSI/s1NQZFIBMFg1QFvOe+2bQ3AdkAymYwBuFsldTQa9aL97eFwuNX5sfnUKEeOslMNXdfjzBx3k0bTNDdfwd22zYsOKBQKGwB8UKFiaGpynGFdiD9k5gOjo6Mb3Sb0KEfKslPJ6OjoRmY+AOBOt2mbmppUx0QftG1edAARrUdx68+ihMNhBAKeY2y7iejZ8fHx290mdClHrmWnxNjY2O8R0bNQnAWopCTPCrTZNi86QAjxXqcUpVCSGhdYNjDzN1966aX3uU2oKEeeZceu098B2OA2bQk3NirZXAwPDzcxs6M06LqOUChUj6XFzZZl7fdBjmqSHcuy9sPjm1+CmedF9Tk8u3F4eLhJpFKp6wHc6pRxMBisZc6nknrL0ZLJTiW6riMYDKq8qLemUqnrhRDiJhR3I1aFiFS7WG6ohxydAXBmKWVnIRR7iauFEDcJuzFw7D9pmubHAntNcmRZ1g7LsnYspewshK7rKraKEtF6QUTvh8PiPBH5GdfjWY66u7tPdXd3V11vrUa9ZaeSYDCo4gBBRO8XUsq1jk/amyN8xLMcucUv2SmntJfBCSnlWkFEjnH9qhnWiGc5UsVP2SlH0zSlF5aIbhAA2p0erNwS5COe5cgJv2WnnNKWKgXaBRwaYGZulPFL1F2OGiE7lQghVNrMqIDCjnUhRKNDDOsmR42SnXJcfAERgTpsqvOJbiLad/LkScdJwmqMjY39LhHtQwON7xK9odqyRCzr6GCB4rbL5cgJAJ/00s8vYU9N7IS/C/21YAoUTwlZlPJNzw3C89xOJT4v9C9IadO4AjkBYNFTo4jIy36pWvA8pVwNnxb6F0VKqdJxmRYArqhk1iAneJ5SdqJBcUcAXNnrimDmC05Plc5e8Jm6yU41GiVHpaMSnGDmC0IIca5eGdZA3WWnGo2QI9UXVghxTjDzWTjEwDAzTNP0azDmWXbGx8dv97io46scFQoFlU6LxcxnSw5wPP/Gsiw/ekI1rWQx80FmPtCAhX5XmKapYqsZZj4rpJSvA5hY7ElmrvVQi4WoxwL6bwNY7/NCv2sU5XpCSvm6aG1tvcDMv1zsSSKq53k7QP0X0P1a6HeNaZooFAqOcs3Mv2xtbb0genp6ZojoZ04ZW5YFwzDq0Q74tYDeqLijqrh5UYnoZz09PTMCAJj5V04JmLmWI11K+B2343fc0aK4sVHJ5qXArNMAqoaMl8jn85idnfVav0bF7SyZHM3OziKfVzoyaNK2edEBmqa9AuBlp1SmaWJmxtOBgSeI6NMNjNupSY6I6NMonqLripmZGdV28mXb5kUHJBKJLIAXVVJOT097GZRdyefzKbeJalzJ8ixHpmmmiSjtJo1lWZieVj6M/UXb5m+Howgh/gXAW04pC4UC8vm828Z4aygU+seTJ0+uU01Qp5Us13J08uTJdZqmPcPMH3VT0MzMjGpX/S3b1gDKHHDddde9AkXtm56edjs3pAHYpmnaM+Pj42udHq7zArqyHI2Ojt6kadozKG7VUo7DYWbMzMyodlBOpNPpM6X/mXOAfX7+YRQPJ12UXC7n5TQpANgspXxsbGysaiSGTwvojnI0NjbWTkSPQ2GbViWlozAVVCEP4PBDDz0015OZtySp6/oIMzs2PsyMdDrtaWBGRL0Anl5IjnxeQK8qR3Zdnobi2RjlmKaJdDqt+vb/u67rI+V/mOeARCKRJqJjKjkZhoFMJqNe07dZUI4aFLdzjRx5lZ0SU1NTMAy1g9WJ6IVEIjGvcb8mIoKZnxdCfIaZb3bKMJPJzG1Z9TBA2yylfGxkZOSRcDjcysyNitvZwMzfHB8f32P3djzJDlCUnmw2q/QsEb0mpbxmC+yCojU4OPgFAN+CQshKJBJBR0eH19hRk4iO2RviXO/JqpFRIkoz873wEJpjWRYmJiZUB14mgEd37NjxROUPC4alzM7OHgTwU5Wcc7kcUqmU1ykK3d6y2WjjA8Cddtmujc/MSKVSqsYHgFHbptewoAN27959xT6QW0nks9ms1/ZgRZLJZJSlB0AWwBO7d+9ecO29amBWW1vbvwIFAKE");
		closeView.setImageBitmap(closeBmp);
		closeView.setLayoutParams(closeParams);
		closeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The close button reports a decline.
				finishWithResult(false);
			}
		});
		rlLayout.addView(closeView);

		// Replaces the Activity's whole content; the layout is only attached once the message
		// bitmap decoded successfully.
		activity.setContentView(rlLayout);
		// Input is ignored until the view has been shown for a moment
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ready = true;
			}
		}, 2000);
	}

	/**
	 * Does nothing before the ready delay has passed or once the Activity is finishing. The second
	 * check keeps a key press and a click, or a key's down and up events, from reporting twice.
	 * With no service set for the chosen source, the Activity still finishes but no result is
	 * sent.
	 */
	public void finishWithResult(boolean agreeRes) {
		if (!this.ready) {
			return;
		}
		if (activity.isFinishing()) {
			return;
		}
		GlobalLog.e("handle mesg res: " + agreeRes);
		if (source == 0) {
			// The controller service must also implement IControllerInternalService, or this cast
			// throws ClassCastException. The boolean is sent as 1 for accept and 0 for decline.
			if (controllerService != null) {
				((IControllerInternalService) controllerService).handlePushViewRes(agreeRes ? 1 : 0, this.pushId);
			}
		} else {
			if (recomdService != null) {
				recomdService.handlePushData(this.pushId, agreeRes);
			}
		}
		if (activity != null) {
			activity.finish();
		}
	}

	@Override
	public boolean handleKeyEvent(KeyEvent event) {
		// While not ready, returning true consumes the key so it has no effect.
		if (!this.ready) {
			return true;
		}
		// The D-pad codes UP, DOWN, LEFT and RIGHT are contiguous, so this range check passes all
		// four through unhandled and without a result.
		if (event.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP && event.getKeyCode() <= KeyEvent.KEYCODE_DPAD_RIGHT) {
			return false;
		}
		// Back declines; every other key, including confirm keys, accepts.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finishWithResult(false);
		} else {
			finishWithResult(true);
		}
		return false;
	}

	@Override
	public void setControllerService(ControllerService service) {
		this.controllerService = service;
	}

	@Override
	public void setRecomdService(BrisatoRecomdService service) {
		this.recomdService = service;
	}

	@Override
	public void releaseBitmap() {
		// The image is detached from the view before recycle(), so the view never draws a recycled
		// bitmap. Repeat calls do nothing because the field is nulled.
		if (this.messageBitmap != null) {
			if (messageView != null) {
				messageView.setImageBitmap(null);
			}
			this.messageBitmap.recycle();
			this.messageBitmap = null;
		}
	}

	@Override
	public boolean handleControllerKey(ControllerKeyEvent key) {
		// Same gating as handleKeyEvent: input is consumed until ready, and D-pad codes pass
		// through.
		if (!this.ready) {
			return true;
		}
		if (key.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP && key.getKeyCode() <= KeyEvent.KEYCODE_DPAD_RIGHT) {
			return false;
		}
		// On the controller, SELECT declines and any other non-D-pad button accepts.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT) {
			finishWithResult(false);
		} else {
			finishWithResult(true);
		}
		return false;
	}
}
