package com.brirelia.oid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Unity player's part. Under Robolectric, as the Android host, it launches
 * UnityBinding with the manager bound and runs the session file given as -Dsession, line by line.
 * A line that names a public method of UnityBinding calls it with the other words as its string
 * arguments; the other lines are the world's part (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRunner
{
	@Test
	public void run() throws Exception
	{
		Host host = new Host();
		Map<String, Pen> pens = new HashMap<>();

		for (String line : Files.readAllLines(Paths.get(System.getProperty("session"))))
		{
			String[] words = line.trim().split("\\s+");
			String[] args = Arrays.copyOfRange(words, 1, words.length);

			if (words[0].isEmpty() || words[0].startsWith("#"))
				continue;

			switch (words[0])
			{
				case "answer": // the user answers the enable-Bluetooth request: answer yes|no
					boolean yes = args[0].equals("yes");
					Host.setBluetoothOn(yes);
					Intent request = shadowOf(host.game).getNextStartedActivityForResult().intent;
					shadowOf(host.game).receiveResult(request, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
					break;
				case "pen": // pen ADDRESS NAME: the pen comes in range
					pens.computeIfAbsent(args[1], name -> new Pen(args[0], name)).comeInRange();
					break;
				case "send": // send NAME SHORT-ID HEX...: the pen sends bytes on a characteristic
					pens.get(args[0]).send(args[1], String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
					break;
				case "away": // away NAME: the pen goes out of range
					pens.get(args[0]).goOutOfRange();
					break;
				case "link": // link URL: a link opens the game
					host.game.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(args[0])));
					break;
				case "wait": // wait MS
					Thread.sleep(Long.parseLong(args[0]));
					break;
				default:
					Class<?>[] types = new Class<?>[args.length];
					Arrays.fill(types, String.class);
					UnityBinding.class.getMethod(words[0], types).invoke(host.game, (Object[]) args);
			}

			Host.idle();
		}
	}
}
