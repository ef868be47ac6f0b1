/*
 * Receives a broadcast and starts CallGeneratorService through an intent whose action is that
 * service's fully qualified class name.
 */
package oz.mobile.apps.callmepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver  extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// start the call generator service after boot
		Intent startServiceIntent = new Intent (CallGeneratorService.class.getName());
		context.startService (startServiceIntent);
	}
}
