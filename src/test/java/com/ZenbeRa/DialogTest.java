/*
 * Robolectric tests for the native dialogs that MyUnityPlayerActivity and the Google Play Games,
 * Facebook and Twitter adapters show, plus the activity's storage-path helpers. Each test opens a
 * dialog, takes it with shown(), clicks an item or button and finally compares every message sent
 * to the game during the test. Dialogs and button listeners run through the main looper, so
 * shown() and click() drain it with Sent.messages. The tests rely on that list being cumulative
 * and in send order. The Twitter tests also answer the sign-in activity through Robolectric's
 * started-activity records.
 */
package com.ZenbeRa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.ZenbeRa.Bowling.MyUnityPlayerActivity;
import com.ZenbeRa.FacebookAdapter.FacebookAdapter;
import com.ZenbeRa.GooglePlayAdapters.GooglePlayGamesAdapter;
import com.ZenbeRa.TwitterAdapter.TwitterAdapter;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DialogTest
{
    /**
     * A fresh activity for every test, created in start().
     */
    private MyUnityPlayerActivity activity;

    @Before
    public void start()
    {
        activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        // Drains the activity's startup work so only messages caused by the test follow.
        Sent.messages();
    }

    /** The dialog that the last call opened, once the main looper has run it. */
    private static AlertDialog shown()
    {
        // Draining first lets a dialog posted to the main looper be built; with no dialog at all
        // the next lines fail with a null pointer rather than a clear assertion.
        Sent.messages();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button)
    {
        // Draining after the click makes messages posted by the button's listener visible to the
        // caller.
        dialog.getButton(button).performClick();
        Sent.messages();
    }

    /** The start icon that a list row shows, as getView draws it. */
    private static int rowIconColour(AlertDialog dialog, int position)
    {
        ListView list = dialog.getListView();
        TextView row = (TextView) list.getAdapter().getView(position, null, list);
        // Index 0 of the relative compound drawables is the start icon; the casts need getView to
        // return a TextView with a bitmap icon, and reading pixel 24,24 needs a bitmap at least 25
        // pixels wide and high.
        return ((BitmapDrawable) row.getCompoundDrawablesRelative()[0]).getBitmap().getPixel(24, 24);
    }

    private static boolean green(int colour)
    {
        // A channel must exceed twice each other one, so for red 40, green 200 and blue 60, 200
        // beats both 80 and 120 and counts as green.
        return Color.green(colour) > 2 * Color.red(colour) && Color.green(colour) > 2 * Color.blue(colour);
    }

    @Test
    public void bowlingGooglePlayGamesMenus()
    {
        // Item clicks below add messages in click order; opening the menus sends none.
        activity._GooglePlayShowLoggedInWindow();
        AlertDialog loggedIn = shown();
        assertEquals("Google Play Games", shadowOf(loggedIn).getTitle());
        assertEquals("View Leaderboards", loggedIn.getListView().getAdapter().getItem(0).toString());
        assertEquals("Sync Game Progress", loggedIn.getListView().getAdapter().getItem(1).toString());
        assertTrue(green(rowIconColour(loggedIn, 0)) && green(rowIconColour(loggedIn, 1)));
        shadowOf(loggedIn).clickOnItem(0);
        shadowOf(loggedIn).clickOnItem(1);

        activity._GooglePlayShowLoggedOutWindow();
        // The logged-out window's positive button asks the game to sign in.
        click(shown(), AlertDialog.BUTTON_POSITIVE);

        // The list covers the whole test, so order and count show each click sent exactly one
        // message.
        assertEquals(Arrays.asList("GameEngine.GooglePlayShowLeaderboards()", "GameEngine.GooglePlayCloudLoad()", "GameEngine.GooglePlaySignIn()"), Sent.messages());
    }

    @Test
    public void googlePlayAdaptersMenus()
    {
        GooglePlayGamesAdapter adapter = GooglePlayGamesAdapter.getInstance();
        // The adapter is a shared instance, so Setup binds it to this test's activity before any
        // window opens.
        adapter.Setup(activity);

        adapter.ShowLoggedInWindow();
        AlertDialog loggedIn = shown();
        assertEquals("Sync Game Progress", loggedIn.getListView().getAdapter().getItem(1).toString());
        assertTrue(green(rowIconColour(loggedIn, 0)) && green(rowIconColour(loggedIn, 1)));
        shadowOf(loggedIn).clickOnItem(1);
        // The same logged-in dialog stays usable after the item click; its positive button sends
        // the sign-out.
        click(loggedIn, AlertDialog.BUTTON_POSITIVE);

        adapter.ShowLoggedOutWindow();
        click(shown(), AlertDialog.BUTTON_POSITIVE);

        adapter.ShowConfirmLogoutWindow();
        AlertDialog confirm = shown();
        // Index 0 of getCompoundDrawables is the left icon; equal red, green and blue channels
        // make its centre pixel grey.
        Drawable icon = confirm.getButton(AlertDialog.BUTTON_POSITIVE).getCompoundDrawables()[0];
        int grey = ((BitmapDrawable) icon).getBitmap().getPixel(24, 24);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.green(grey), Color.blue(grey));
        click(confirm, AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("GameEngine.GooglePlayCloudLoad()", "GameEngine.GooglePlaySignOut()", "GameEngine.GooglePlaySignIn()", "GameEngine.GooglePlaySignOut()"), Sent.messages());
    }

    @Test
    public void nativeAlertsSendEachButtonsCallback()
    {
        activity._ShowAlert("Title", "Text");
        AlertDialog alert = shown();
        assertEquals("Text", shadowOf(alert).getMessage());
        // A plain alert sends nothing on close, since the expected list starts with the callback
        // alert's message.
        click(alert, AlertDialog.BUTTON_NEGATIVE);

        activity._ShowAlertWithCallback("Title", "Text", "Menu", "OnOk", "1");
        // Pressing the negative button sends the callback as object, method and argument, seen as
        // Menu.OnOk(1).
        click(shown(), AlertDialog.BUTTON_NEGATIVE);

        activity._ShowCustomDialog2Button("Title", "Body", "Menu", "Yes", "OnYes", "2", "No", "OnNo", "3");
        AlertDialog twoButtons = shown();
        assertEquals("Yes", twoButtons.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Each two-button alert is opened afresh; the positive button sends the yes callback and
        // the negative one the no callback.
        click(twoButtons, AlertDialog.BUTTON_POSITIVE);
        activity._ShowCustomDialog2Button("Title", "Body", "Menu", "Yes", "OnYes", "2", "No", "OnNo", "3");
        click(shown(), AlertDialog.BUTTON_NEGATIVE);

        assertEquals(Arrays.asList("Menu.OnOk(1)", "Menu.OnYes(2)", "Menu.OnNo(3)"), Sent.messages());
    }

    @Test
    public void nativeAlertsWaitForALiveActivity()
    {
        // After finish, none of the three calls may build a dialog, even once the looper is
        // drained.
        activity.finish();

        activity._ShowAlert("Title", "Text");
        activity._ShowAlertWithCallback("Title", "Text", "Menu", "OnOk", "1");
        activity._ShowCustomDialog2Button("Title", "Body", "Menu", "Yes", "OnYes", "2", "No", "OnNo", "3");
        Sent.messages();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void filesDirectoriesFallBackToInternalStorage()
    {
        assertEquals(activity.getFilesDir().getPath(), activity.GetFilesDir());
        assertEquals(activity.getExternalFilesDir(null).getPath(), activity.GetExternalFilesDir());

        UnityPlayer.currentActivity = Robolectric.setupActivity(WithoutExternalStorage.class);
        // GetExternalFilesDir reads UnityPlayer.currentActivity rather than the activity it is
        // called on, and falls back to the internal files directory when that activity reports no
        // external one.
        assertEquals(UnityPlayer.currentActivity.getFilesDir().getPath(), activity.GetExternalFilesDir());
    }

    /** An activity whose shared storage is unavailable. */
    public static class WithoutExternalStorage extends Activity
    {
        @Override
        public File getExternalFilesDir(String type)
        {
            // Returning null imitates shared storage that is not mounted.
            return null;
        }
    }

    @Test
    public void facebookMenus()
    {
        FacebookAdapter facebook = FacebookAdapter.getInstance();
        facebook.Setup(activity);

        facebook.ShowLoggedInWindow();
        AlertDialog loggedIn = shown();
        // The Facebook logged-in window is a plain item list, so its items are read as text rather
        // than through a custom adapter.
        assertArrayEquals(new CharSequence[]{ "Post to Wall", "Visit Fanpage" }, shadowOf(loggedIn).getItems());
        shadowOf(loggedIn).clickOnItem(0);
        facebook.ShowLoggedInWindow();
        // Clicking an item closes the list, so the window is reopened before each further click.
        shadowOf(shown()).clickOnItem(1);
        facebook.ShowLoggedInWindow();
        // The positive button logs out and the logged-out window's positive button logs in, in
        // that order in the list.
        click(shown(), AlertDialog.BUTTON_POSITIVE);

        facebook.ShowLoggedOutWindow();
        click(shown(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("GameEngine.FacebookPostToWall()", "GameEngine.FacebookVisitFanpage()", "GameEngine.FacebookLogout()", "GameEngine.FacebookLogin()"), Sent.messages());
    }

    /** Opens the logged-out menu, presses Login and answers the sign-in screen with resultCode. */
    private TwitterAdapter twitterLogin(int resultCode)
    {
        TwitterAdapter twitter = TwitterAdapter.getInstance();
        twitter.Setup(activity, "key", "secret");
        twitter.ShowLoggedOutWindow();
        click(shown(), AlertDialog.BUTTON_POSITIVE);
        // Pressing Login must have started an activity for result, or this is null and the next
        // line throws.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Feeds resultCode back with an empty Intent, as the sign-in screen would on returning.
        shadowOf(activity).receiveResult(signIn.intent, resultCode, new Intent());
        return twitter;
    }

    @Test
    public void twitterLoginTweetAndLogout()
    {
        TwitterAdapter twitter = twitterLogin(Activity.RESULT_OK);
        assertTrue(twitter.IsSessionActive());

        // A successful login opens the Twitter logged-in window by itself, without another call.
        AlertDialog loggedIn = shown();
        assertEquals("Twitter", shadowOf(loggedIn).getTitle());
        shadowOf(loggedIn).clickOnItem(0);
        twitter.ShowLoggedInWindow();
        // The positive button ends the session but sends the game nothing, since the tweet is the
        // only message.
        click(shown(), AlertDialog.BUTTON_POSITIVE);

        assertFalse(twitter.IsSessionActive());
        assertEquals(Collections.singletonList("GameEngine.TwitterTweet()"), Sent.messages());
    }

    @Test
    public void twitterLoginFailureShowsAnAlert()
    {
        TwitterAdapter twitter = twitterLogin(Activity.RESULT_CANCELED);

        assertFalse(twitter.IsSessionActive());
        // A cancelled sign-in leaves no session and shows an alert whose text begins with the
        // error prefix.
        assertTrue(shadowOf(shown()).getMessage().toString().startsWith("Login Error! "));
    }

    @Test
    public void tweetOpensTheComposerUnlessTheLinkIsMalformed()
    {
        TwitterAdapter twitter = TwitterAdapter.getInstance();
        twitter.Setup(activity, "key", "secret");

        twitter.Tweet("I scored 300", "https://example.com/bowling", "games_controller", "com.ZenbeRa.Bowling");
        Intent composer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, composer.getAction());
        // The text is the message and the link joined by one space; the image is addressed by
        // package and drawable name.
        assertEquals("I scored 300 https://example.com/bowling", composer.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("android.resource://com.ZenbeRa.Bowling/drawable/games_controller"), composer.getParcelableExtra(Intent.EXTRA_STREAM));

        twitter.Tweet("I scored 300", "not a link", "games_controller", "com.ZenbeRa.Bowling");
        // getNextStartedActivity consumes each intent it returns, so null here means the call with
        // the malformed link started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
