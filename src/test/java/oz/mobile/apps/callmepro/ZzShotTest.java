package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ZzShotTest extends AppTest {
	void shot(Activity a, String name) throws Exception {
		View v = a.findViewById(android.R.id.content); System.out.println("SHOT " + name + " " + a.getWindow().getDecorView().getClass() + " children " + ((android.view.ViewGroup)v).getChildCount());
		v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 720, 1280);
		Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/shot_" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
	@Test public void shots() throws Exception {
		bindRealService();
		shot(Robolectric.buildActivity(AboutActivity.class).setup().get(), "about0");
		ScheduleCallActivity m = Robolectric.buildActivity(ScheduleCallActivity.class).setup().get(); System.out.println("MAINVIS " + m.findViewById(R.id.editTextCallerName).getWidth() + " " + m.getWindow().getDecorView().getHeight()); shot(m, "main");
		AddCallActivity ac = Robolectric.buildActivity(AddCallActivity.class).setup().get(); android.widget.RadioButton rb = ac.findViewById(R.id.radioButton10Seconds); System.out.println("RADIO " + rb.getText() + " " + Integer.toHexString(rb.getCurrentTextColor()) + " " + rb.getWidth()+"x"+rb.getHeight()); shot(ac, "addcall");
		shot(Robolectric.buildActivity(AboutActivity.class).setup().get(), "about");
		shot(Robolectric.buildActivity(ConfigShakeActivity.class).setup().get(), "shake");
		for (int t = 0; t < 4; t++) { Settings.IncomingScreenType = t; android.content.SharedPreferences p = android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()); p.edit().putInt("incoming_screen_type", t).commit();
			Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), IncommingCallActivity.class).putExtra("contact_name", "Dana").putExtra("phone_number", "555");
			try { shot(Robolectric.buildActivity(IncommingCallActivity.class, i).setup().get(), "inc" + t); } catch (Throwable e) { e.printStackTrace(); } }
		for (int t = 0; t < 2; t++) { android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putInt("call_screen_type", t).commit();
			Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("contact_name", "Dana").putExtra("phone_number", "555");
			try { Settings.Init(org.robolectric.RuntimeEnvironment.getApplication()); Settings.CallScreenType = t; shot(Robolectric.buildActivity(CallActivity.class, i).setup().get(), "call" + t); } catch (Throwable e) { e.printStackTrace(); } }
	}
}
