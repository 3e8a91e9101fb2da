// Stand-in for the Unity player's UnityPlayer: prints each message instead of sending it to the game.
// It compiles with the plug-in but stays out of its jar; a game's Unity player brings the real one.
package com.unity3d.player;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		System.out.println(gameObject + " " + methodName + " " + message);
	}
}
