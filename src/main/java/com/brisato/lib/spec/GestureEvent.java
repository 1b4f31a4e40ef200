/*
 * Wraps a controller gesture as an event with type code 101, keyed by one of the gesture identify
 * codes below. It can name the gesture, serialize it into a fixed 101-byte buffer through
 * PacketEncoder, or format it as a short text message for Unity. Instances come from a Bundle,
 * from another GestureEvent, or from explicit identify, player and device values.
 */
package com.brisato.lib.spec;

import android.os.Bundle;

import com.brisato.lib.controller.PacketEncoder;

import java.util.Arrays;
import java.util.Locale;

public class GestureEvent extends ControllerEvent {
	/** 左滑 */
	public static final int GESTURE_SLIP_LEFT = 0x0000012D;
	/** 右滑 */
	public static final int GESTURE_SLIP_RIGHT = 0x0000012E;
	/** 上滑 */
	public static final int GESTURE_SLIP_UP = 0x0000012F;
	/** 下滑 */
	public static final int GESTURE_SLIP_DOWN = 0x00000130;
	/** 顺时针 */
	public static final int GESTURE_CLOCKWISE = 0x00000131;
	/** 逆时针 */
	public static final int GESTURE_COUNTERCLOCKWISE = 0x00000132;
	/** 双手合拢 */
	public static final int GESTURE_ENTER = 0x00000133;
	/** 单击 */
	public static final int GESTURE_SINGLE_TOUCH = 0x00000134;
	/** 双击 */
	public static final int GESTURE_DOUBLE_TOUCH = 0x00000135;
	/** 长按 */
	public static final int GESTURE_LONG_PRESS = 0x00000136;
	/** 空中甩动 */
	public static final int GESTURE_SWING = 0x00000137;
	
	public GestureEvent( Bundle b ) {
		super( b );
	}
	
	/**
	 * Only identify, playerOrder and deviceId are taken from ev, and the chained constructor sets
	 * the event type to 101 again.
	 */
	public GestureEvent( GestureEvent ev ) {
		this( ev.identify, ev.playerOrder, ev.deviceId );
	}
	
	public GestureEvent( int identify, int playerOrder, int deviceId ) {
		super( identify, playerOrder, deviceId );
		setEventType( 101 );
	}

	/**
	 * Maps identify to a fixed label, e.g. 0x12E gives "SLIP RIGHT"; any code outside 0x12D..0x137
	 * falls to "UNKNOWN".
	 */
	public String getGestureDesc() {
		String desc = "UNKNOWN";
		switch( identify ) {
		case GESTURE_SLIP_LEFT:
			desc = "SLIP LEFT";
			break;
		case GESTURE_SLIP_RIGHT:
			desc = "SLIP RIGHT";
			break;
		case GESTURE_SLIP_UP:
			desc = "SLIP UP";
			break;
		case GESTURE_SLIP_DOWN:
			desc = "SLIP DOWN";
			break;
		case GESTURE_CLOCKWISE:
			desc = "CLOCKWISE";
			break;
		case GESTURE_COUNTERCLOCKWISE:
			desc = "COUNTER CLOCKWISE";
			break;
		case GESTURE_ENTER:
			desc = "ENTER";
			break;	
		case GESTURE_SINGLE_TOUCH:
			desc = "SINGLE TOUCH";
			break;
		case GESTURE_DOUBLE_TOUCH:
			desc = "DOUBLE TOUCH";
			break;
		case GESTURE_LONG_PRESS:
			desc = "LONG PRESS";
			break;
		case GESTURE_SWING:
			desc = "SWING";
			break;
		default:
			break;
		}
		
		return desc;
	}
	
	/**
	 * Layout is bytes 0 and 1 set to -1, byte 2 the encoded player order, then the encoded
	 * identify bytes from index 3 on; every later byte stays zero.
	 */
	public byte[] getSendBytes() {
		byte[] bytes = new byte[101];
		Arrays.fill( bytes, (byte) 0 );
		
		bytes[0] = (byte) -1;
		bytes[1] = (byte) -1;
		int pos = 2;
		bytes[pos++] = PacketEncoder.encodePlayerOrder( this.playerOrder );
		for( byte v : PacketEncoder.encodeIdentify( this.identify ) ) {
			bytes[pos++] = v;
		}
		
		return bytes;
	}
	
	@Override
	public String getUnityMessage() {
		// Locale.US keeps the digits ASCII whatever the device locale is, e.g. identify 0x12D with
		// playerOrder 1 gives "301 1".
		return String.format( Locale.US, "%d %d", identify, playerOrder );
	}

	@Override
	public String toString() {
		return "GestureEvent [ID=" + getGestureDesc() + " playerOrder=" + playerOrder + ", deviceId="
				+ deviceId + ", eventTime=" + eventTime + ", eventType=" + eventType + ", data=" + data + ", isValid=" + isValid
				+ "]";
	}

}
