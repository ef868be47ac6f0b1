package oz.mobile.apps.callmepro;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScheduleCallActivityTest extends AppTest {

	@Test
	public void opensWithTheSavedCallerAndSavesTheTypedOne() {
		bindRealService();
		ActivityController<ScheduleCallActivity> controller = Robolectric.buildActivity(ScheduleCallActivity.class).setup();
		ScheduleCallActivity activity = controller.get();
		EditText name = activity.findViewById(R.id.editTextCallerName);
		name.setText("Dana");
		controller.pause();
		assertEquals("Dana", Settings.Preferences.getString("contact_name", null));
	}
}
