package com.garneria.host;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garneria.messaging.MessagingService;
import com.garneria.messaging.terminal.Terminal;
import com.garneria.trackingcore.TrackingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: runs the app in its host (Robolectric) with the stand-ins in place of the servers
 * and devices, until stopped. Reads commands, a line each, from standard input:
 *   broadcast <action> [name=value ...]   sends a broadcast, as the system or another app would
 *   tracking <reply>                      the tracking server's next reply (J3, M2, REFRESH, OK:GPS:..., a CONFIG line)
 *   tracking upload <file> [jobId]        the running TrackingCore's postUpload of a copy of the file, as the camera
 *                                         or signature part would
 *   js <Interface>.<method> [arg ...]     calls a JavaScript bridge of the front page, as the page does ("quoted arg")
 *   tap <text>                            taps the notification whose title or text holds the text
 *   press <label>                         presses the button with that label on the dialog shown
 *   page loaded|failed <url>              the front page's WebView finished loading the page, or failed to
 *   page <url>                            the page follows a link or asks for a resource
 *   menu [title|item id]                  opens the front activity's options menu [and picks an item: Settings, android:home]
 *   key <name>                            presses a key (BACK, MENU, ...) on the front activity
 *   click <view id>                       clicks the view with that id (a path: volume_Row1/seekbar) on the front
 *                                         activity or its dialog: a switch toggles, a button fires
 *   set <view id> <value>                 picks a spinner's item (text or position), moves a seek bar to a
 *                                         progress by a touch, types an edit field's text
 *   tab <title>                           selects the front activity's action-bar tab
 *   rotate                                turns the device: the front activity is created again in the other orientation
 *   open <activity>                       starts one of the app's activities by explicit intent (FullScreenMapActivity)
 *   network on|off                        the device's network connects or drops (CONNECTIVITY_CHANGE)
 *   terminal message|warning <text>, terminal error <code> <text>, terminal drop
 *                                         the satellite terminal receives a message, reports a warning
 *                                         or an error, drops the app's connection
 *   pi pin <n> on|off                     a Raspberry Pi GPIO pin changes
 *   battery <level> [ac|usb|none]         the battery's level in percent [and what it is plugged into]
 *   messaging duress|report|play <file>   the messaging service's Terminal.SendDuress,
 *                                         SendPositionReport or PlayAudio, which no page calls
 *   quit
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures())
		{
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<String>();
		Thread input = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = in.readLine()) != null)
					{
						commands.add(line.trim());
					}
				}
				catch (Exception e)
				{
					// no more input
				}
			}
		}, "commands");
		input.setDaemon(true);
		input.start();

		Host host = new Host();
		TrackingServer tracking = Host.tracking;
		host.placeMap(-43.7, 112.9, -10.6, 153.7);
		host.launch();
		while (true)
		{
			host.pump();
			String line = commands.poll();
			if (line == null || line.isEmpty())
			{
				Thread.sleep(20);
				continue;
			}
			// words, or "quoted words" ('single quotes' hold double ones)
			List<String> split = new ArrayList<String>();
			Matcher quoted = Pattern.compile("\"([^\"]*)\"|'([^']*)'|\\S+").matcher(line);
			while (quoted.find())
			{
				split.add(quoted.group(1) != null ? quoted.group(1) : quoted.group(2) != null ? quoted.group(2) : quoted.group());
			}
			String[] words = split.toArray(new String[0]);
			try
			{
				if (words[0].equals("quit"))
				{
					host.shutdown();
					return;
				}
				else if (words[0].equals("broadcast"))
				{
					Intent intent = new Intent(words[1]);
					for (int i = 2; i < words.length; i++)
					{
						String[] nv = words[i].split("=", 2);
						if (nv[1].equals("true") || nv[1].equals("false"))
						{
							intent.putExtra(nv[0], Boolean.parseBoolean(nv[1]));
						}
						else if (nv[1].matches("-?\\d+"))
						{
							intent.putExtra(nv[0], Integer.parseInt(nv[1]));
						}
						else
						{
							intent.putExtra(nv[0], nv[1]);
						}
					}
					// sent by another installed app, as the command says, not by the app itself
					PackageInfo other = new PackageInfo();
					other.packageName = "com.example.other";
					shadowOf(host.app.getPackageManager()).installPackage(other);
					host.app.createPackageContext(other.packageName, 0).sendBroadcast(intent);
				}
				else if (words[0].equals("press"))
				{
					host.press(line.substring(6));
				}
				else if (words[0].equals("tracking") && words[1].equals("upload"))
				{
					// the camera or signature part saves its file in the app's files, then hands it to tracking
					File file = new File(words[2]);
					Files.copy(file.toPath(), host.app.getFileStreamPath(file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					TrackingService.tracking.postUpload(file.getName(), words.length > 3 ? Integer.parseInt(words[3]) : 0);
				}
				else if (words[0].equals("tracking"))
				{
					tracking.command(line.substring(9).trim());
				}
				else if (words[0].equals("terminal"))
				{
					Host.terminal.command(line.substring(9));
				}
				else if (words[0].equals("pi"))
				{
					Host.pi.command(line.substring(3));
				}
				else if (words[0].equals("battery"))
				{
					host.batteryLevel = Integer.parseInt(words[1]);
					if (words.length > 2)
					{
						host.batteryPlugged = words[2].equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC : words[2].equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB : 0;
					}
				}
				else if (words[0].equals("messaging"))
				{
					if (words[1].equals("duress"))
					{
						Terminal.GetInstance().SendDuress();
					}
					else if (words[1].equals("report"))
					{
						Terminal.GetInstance().SendPositionReport();
					}
					else
					{
						MessagingService.instance.PlayAudio(words[2]);
					}
				}
				else if (words[0].equals("js"))
				{
					String[] call = words[1].split("\\.", 2);
					WebView web = webView(host.foreground().getWindow().getDecorView());
					Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface(call[0]);
					if (bridge == null)
					{
						host.log("start", web == null ? "no page on the screen" : "the page has no interface " + call[0]);
						continue;
					}
					Object[] args = new Object[words.length - 2];
					boolean called = false;
					for (Method m : bridge.getClass().getMethods())
					{
						if (!called && m.getName().equals(call[1]) && m.getParameterTypes().length == args.length)
						{
							called = true;
							for (int i = 0; i < args.length; i++)
							{
								Class<?> type = m.getParameterTypes()[i];
								String word = words[i + 2];
								args[i] = type == int.class ? Integer.valueOf(word) : type == boolean.class ? Boolean.valueOf(word)
										: type == long.class ? Long.valueOf(word) : type == double.class ? Double.valueOf(word) : word;
							}
							m.setAccessible(true);
							host.log("page", call[0] + "." + call[1] + " returned " + m.invoke(bridge, args));
						}
					}
					if (!called)
					{
						host.log("start", "no method " + words[1] + " takes " + args.length + " arguments");
					}
				}
				else if (words[0].equals("tap"))
				{
					if (!host.tap(line.substring(4)))
					{
						host.log("start", "no notification shows " + line.substring(4));
					}
				}
				else if (words[0].equals("page"))
				{
					WebView web = webView(host.foreground().getWindow().getDecorView());
					WebViewClient client = shadowOf(web).getWebViewClient();
					if (words[1].equals("loaded"))
					{
						client.onPageStarted(web, words[2], null);
						client.onPageFinished(web, words[2]);
					}
					else if (words[1].equals("failed"))
					{
						client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host not found", words[2]);
					}
					else if (!client.shouldOverrideUrlLoading(web, words[1]))
					{
						WebResourceResponse served = client.shouldInterceptRequest(web, words[1]);
						host.log("page", words[1] + (served == null ? " is loaded from the network"
								: " is served by the app: " + served.getMimeType() + ", " + served.getData().available() + " bytes"));
					}
				}
				else if (words[0].equals("menu"))
				{
					Activity front = host.foreground();
					Menu menu = new RoboMenu(front);
					front.onCreateOptionsMenu(menu);
					front.onPrepareOptionsMenu(menu);
					boolean picked = false;
					for (int i = 0; i < menu.size(); i++)
					{
						host.log("menu", menu.getItem(i).getTitle().toString());
						if (!picked && words.length > 1 && line.substring(5).equals(menu.getItem(i).getTitle().toString()))
						{
							picked = true;
							front.onOptionsItemSelected(menu.getItem(i));
						}
					}
					if (words.length > 1 && !picked)
					{
						int id = front.getResources().getIdentifier(words[1], "id", front.getPackageName());
						host.log("start", id == 0 ? "no menu item " + line.substring(5) : line + ": " + shadowOf(front).clickMenuItem(id));
					}
				}
				else if (words[0].equals("key"))
				{
					int code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1]);
					host.foreground().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					host.foreground().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				}
				else if (words[0].equals("click") || words[0].equals("set"))
				{
					View view = view(host.foreground(), words[1]);
					if (view == null)
					{
						host.log("start", "no view " + words[1] + " on the screen");
					}
					else if (words[0].equals("click"))
					{
						view.performClick();
						if (view instanceof CompoundButton)
						{
							host.log("user", words[1] + (((CompoundButton) view).isChecked() ? " is on" : " is off"));
						}
					}
					else
					{
						host.log("user", words[1] + ": " + set(view, line.split("\\s+", 3)[2]));
					}
				}
				else if (words[0].equals("tab"))
				{
					ActionBar bar = host.foreground().getActionBar();
					for (int i = 0; i < bar.getTabCount(); i++)
					{
						if (line.substring(4).contentEquals(bar.getTabAt(i).getText()))
						{
							bar.selectTab(bar.getTabAt(i));
						}
					}
				}
				else if (words[0].equals("rotate"))
				{
					host.rotate();
				}
				else if (words[0].equals("open"))
				{
					for (ActivityInfo a : host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
					{
						if (a.name.endsWith("." + words[1]))
						{
							host.app.startActivity(new Intent().setClassName(host.app, a.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					}
				}
				else if (words[0].equals("network"))
				{
					host.network(words[1].equals("on"));
				}
				else
				{
					host.log("start", "unknown command: " + line);
				}
			}
			catch (Exception e)
			{
				host.log("start", line + ": " + e);
			}
		}
	}

	/** The view that the id path names (ids separated by /), in the dialog shown or else in the activity. */
	static View view(Activity front, String path)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : front.getWindow().getDecorView();
		for (String name : path.split("/"))
		{
			view = view == null ? null : view.findViewById(front.getResources().getIdentifier(name, "id", front.getPackageName()));
		}
		return view;
	}

	/** Sets a control as the user does: picks a spinner's item, touches a seek bar's track, types a field's text; says what it did. */
	static String set(View view, String value)
	{
		if (view instanceof Spinner)
		{
			Spinner spinner = (Spinner) view;
			int position = -1;
			for (int i = 0; i < spinner.getCount(); i++)
			{
				if (value.equals(String.valueOf(spinner.getItemAtPosition(i))))
				{
					position = i;
				}
			}
			position = position < 0 ? Integer.parseInt(value) : position;
			if (position < 0 || position >= spinner.getCount())
			{
				throw new IllegalArgumentException("the spinner has no item " + value);
			}
			spinner.setSelection(position);
			return "picks " + spinner.getItemAtPosition(position);
		}
		else if (view instanceof SeekBar)
		{
			// a touch on the track where the progress lies, and release
			SeekBar bar = (SeekBar) view;
			int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
			float x = bar.getPaddingLeft() + width * (float) (Integer.parseInt(value) - bar.getMin()) / (bar.getMax() - bar.getMin());
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
			return "moves to " + bar.getProgress();
		}
		else if (view instanceof EditText)
		{
			((EditText) view).setText(value);
			return "types " + value;
		}
		return "is no spinner, seek bar or edit field";
	}

	/** The first WebView in a view tree: the page that the js command talks to. */
	static WebView webView(View view)
	{
		if (view instanceof WebView)
		{
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
