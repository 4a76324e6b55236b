package net.obletra.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Zone operators and the invitations they send. Operators message the user from numbers that
 * start with "1100", which are their op_id.
 */
public class SIMPZone
{
	public static ArrayList<Operator> operators = new ArrayList<Operator>();

	public static class Operator
	{
		public String display_name = "";
		public long op_id = 0;

		/**
		 * A square logo: the first letter of display_name on a colour taken from op_id, so the
		 * same operator always gets the same logo.
		 */
		public Bitmap getLogo()
		{
			int size = 96;
			Bitmap logo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(logo);
			int[] colors = { Color.rgb(0, 0, 160), Color.rgb(0, 160, 0), Color.rgb(160, 0, 80), Color.rgb(255, 128, 0) };
			canvas.drawColor(colors[(int) (Math.abs(op_id) % colors.length)]);

			String letter = "";
			if (display_name != null && display_name.length() > 0)
				letter = display_name.substring(0, 1).toUpperCase();
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(size / 2);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(letter, size / 2, size / 2 - (paint.descent() + paint.ascent()) / 2, paint);
			return logo;
		}
	}

	public static class Invitation
	{
		public Operator operator;
		public String welcome_string = "";
	}
}
