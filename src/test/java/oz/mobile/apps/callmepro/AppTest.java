package oz.mobile.apps.callmepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import oz.mobile.common.AudioPlayer;

/**
 * Common ground of the app's tests: Android's rule for implicit service intents, the bound service
 * that Android would hand over, and the static state that one test must not leave to the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowImplicitServiceContextImpl.class)
public abstract class AppTest {

	protected ServiceController<CallGeneratorService> mServiceController;

	@Before
	public void resetStaticState() throws Exception {
		setStatic(CallGeneratorService.class, "IsActive", false);
		setStatic(AudioPlayer.class, "instance", null);
		Settings.CallGeneratorServieAPI = null;
		// AppRate, started by the main screen, installs itself as the process-wide crash handler
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@After
	public void stopService() {
		if (mServiceController != null) {
			mServiceController.destroy();
			Settings.CallGeneratorServieAPI = null;
		}
	}

	/** Creates the real call generator service and has Android hand its binder to whoever binds the implicit intent */
	protected CallGeneratorService bindRealService() {
		Intent intent = new Intent(CallGeneratorService.class.getName());
		mServiceController = Robolectric.buildService(CallGeneratorService.class, intent).create();
		IBinder binder = mServiceController.get().onBind(intent);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(RuntimeEnvironment.getApplication(), CallGeneratorService.class), binder);
		return mServiceController.get();
	}

	/** The running task Android reports (Robolectric reports none; the code expects the top one) */
	protected static void topTask(Class<?> activity) {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
