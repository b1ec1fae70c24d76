/*
 * Drives the account screens end to end through AppTest's helpers. Each test starts MainActivity,
 * types into fields and clicks, and lets settle run the background calls. It then checks toasts,
 * the current navigation destination and datamgr's fields. Registration emails are made unique
 * with System.nanoTime, so repeated runs against the same ServiceStandIn data do not hit accounts
 * created earlier.
 */
package com.velrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class AccountTest extends AppTest {

    /**
     * Leaves the start screen with backBtn, opens the account screen through userinfoBtn and
     * switches to the register form before filling all three fields.
     */
    private void register(String email, String password, String confirm) {
        click(R.id.backBtn);
        click(R.id.userinfoBtn);
        click(R.id.toregiste);
        type(R.id.emailAddressText, email);
        type(R.id.passwordEdit, password);
        type(R.id.password2Edit, confirm);
        click(R.id.registe_btn);
    }

    @Test
    public void loginChecksInputBehindTheLoadingDialogAndSavesTheUser() {
        start();
        // The local checks stop at the first failure, so the bad email is reported before the
        // password is looked at.
        login("not-an-email", "demopass1");
        assertEquals(activity.getString(R.string.Invalid_email), toast());
        type(R.id.emailAddressText, "demo@vpnservice.example");
        type(R.id.passwordEdit, "short");
        click(R.id.login_btn);
        assertEquals(activity.getString(R.string.Password_Less_than_8_characters), toast());
        // No dialog means the rejected input never reached request, which is where the loading
        // dialog is shown.
        assertEquals(null, ShadowDialog.getLatestDialog());

        type(R.id.passwordEdit, "wrongpass1");
        click(R.id.login_btn);
        // A well-formed but wrong password does reach the service; the nonzero result keeps the
        // login form on screen.
        assertEquals(activity.getString(R.string.Verification_failed), toast());
        assertEquals(R.id.UserLoginFragment, screen());

        type(R.id.passwordEdit, "demopass1");
        // performClick without settle, so the result posted to the main looper has not run yet and
        // the loading dialog is still up.
        view(R.id.login_btn).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(activity.getString(R.string.Updating_data), ((TextView) loading.findViewById(R.id.tv_loading_text)).getText().toString());
        settle();
        assertFalse(loading.isShowing());
        assertEquals(R.id.UserinfoFragment, screen());
        assertTrue(datamgr.getInstance().user_had_login);
        // A successful login also leaves userinfo.data in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "userinfo.data").exists());
    }

    @Test
    public void registerRefusesAMismatchAndAnEmailAlreadyUsed() {
        start();
        String email = "new" + System.nanoTime() + "@vpnservice.example";
        // The mismatched confirmation is caught locally; fixing it and clicking again registers
        // the new account.
        register(email, "password1", "password2");
        assertEquals(activity.getString(R.string.Password_inconsistency), toast());
        type(R.id.password2Edit, "password1");
        click(R.id.registe_btn);
        assertEquals(R.id.UserinfoFragment, screen());
        assertEquals(email, text(R.id.useremailText));
        // still bound after a status query
        click(R.id.updateUserinfo);
        assertEquals(email, text(R.id.useremailText));

        // After logout, the same email is registered a second time and the service refuses it as
        // already used.
        click(R.id.logoutlink);
        click(R.id.backBtn);
        register(email, "password1", "password1");
        assertEquals(activity.getString(R.string.Registration_failed), toast());
    }

    @Test
    public void changePasswordChecksTheOldOne() {
        start();
        String email = "chg" + System.nanoTime() + "@vpnservice.example";
        register(email, "password1", "password1");
        click(R.id.changepwdlink);
        assertEquals(R.id.UserLoginFragment, screen());
        assertTrue(view(R.id.password0Edit).isShown());
        // The new passwords pass every local check, so only the service's check of the old
        // password can fail here.
        type(R.id.password0Edit, "wrongold1");
        type(R.id.passwordEdit, "password9");
        type(R.id.password2Edit, "password9");
        click(R.id.changepwd_btn);
        assertEquals(activity.getString(R.string.Password_update_failed), toast());
        type(R.id.password0Edit, "password1");
        click(R.id.changepwd_btn);
        assertEquals(activity.getString(R.string.Password_updated_successfully), toast());
        assertEquals(R.id.UserinfoFragment, screen());

        click(R.id.logoutlink);
        click(R.id.backBtn);
        // Only the new password is used to log in, and it succeeds.
        login(email, "password9");
        assertEquals(R.id.UserinfoFragment, screen());
    }

    @Test
    public void userInfoShowsTheAccountSharesAndLogsOut() {
        start();
        login("demo@vpnservice.example", "demopass1");
        // The id label is localized, so it is replaced with a fixed word before comparing against
        // the demo account's id.
        assertEquals("User ID:10001", text(R.id.useridText).replace(activity.getString(R.string.USER_ID), "User ID"));
        assertEquals("demo@vpnservice.example", text(R.id.useremailText));
        assertTrue(text(R.id.expriedText).endsWith(":2031-01-01 00:00"));
        assertTrue(text(R.id.subtip).startsWith("MONTHLY (30 "));

        click(R.id.sharelink);
        assertEquals(R.id.ShareFragment, screen());
        BitmapDrawable qr = (BitmapDrawable) ((ImageView) view(R.id.qrCodeImageView)).getDrawable();
        // The share screen's QR image is checked only by its bitmap width of 512 pixels.
        assertEquals(512, qr.getBitmap().getWidth());
        click(R.id.backBtn);

        click(R.id.backBtn);
        click(R.id.backBtn);
        assertEquals(R.id.MainmenuFragment, screen());
        // The main menu shows the VIP avatar for the logged-in demo account.
        assertEquals(R.drawable.avatarvip, shadowOf(((ImageView) view(R.id.avatar)).getDrawable()).getCreatedFromResId());
        click(R.id.userinfoBtn);
        click(R.id.logoutlink);
        assertEquals(R.id.MainmenuFragment, screen());
        assertFalse(datamgr.getInstance().user_had_login);
        // After logout, datamgr reports no login and the main menu shows the default user email
        // along with the promotion button.
        assertEquals("user@vpnservice.example", text(R.id.useremaiText));
        assertNotNull(view(R.id.promotionBtn));
    }
}
