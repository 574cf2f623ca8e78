/*
 * Shows a card's front face as a bitmap drawn from the extras sent by the PIN screen, with a back
 * face the user can flip to by tapping. onCreate reads the extras and stores the lock flag and the
 * localized suspended text in static fields. Only then does it call renderCardBitmap, which reads
 * those statics to choose between drawing the balance and the suspended message. The picture is
 * rendered only when a non-blank card number arrives; otherwise the front image is left unset
 * here.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.animation.AnimationFactory;
import com.animation.AnimationFactory.FlipDirection;
import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

public class MyMasterCardActivity extends BaseActivity {

    /**
     * Static so that the static renderCardBitmap can read it. It is reset to false at each
     * onCreate before the extra is read, so one locked card does not make the next look locked.
     */
    private static boolean isLocked = false;
    /**
     * Loaded from resources in onCreate before rendering, then drawn in red in place of the
     * balance when the card is locked.
     */
    private static String suspendedMessage;

    /**
     * Draws text onto a copy of the card artwork at fixed pixel positions. These only line up
     * because the artwork is first scaled to exactly 612 by 405. Card number, name and balance use
     * size 28, the four-character label 18, expiry and CVC 24.
     */
    public static Bitmap renderCardBitmap(Resources res, String id, String name,String balance, String label, String expired, String cvc)
    {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(18);

        Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint2.setColor(Color.BLACK);
        textPaint2.setTextSize(24);

        Paint textPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint3.setColor(Color.BLACK);
        textPaint3.setTextSize(28);

        Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(Color.RED);
        redPaint.setTextSize(28);

        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.mastercard_front);
        bitmap = Bitmap.createScaledBitmap(bitmap, 612, 405, false);

        // BitmapFactory returns an immutable bitmap by default, so a new ARGB_8888 bitmap of the
        // same size is created for the Canvas, and the artwork is painted into it first as the
        // background.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);

        canvas.drawText(id, 40, 263, textPaint3);
        canvas.drawText(name, 38, 346, textPaint3);
        canvas.drawText(label, 42, 290, textPaint);
        canvas.drawText(expired, 223, 302, textPaint2);
        canvas.drawText(cvc, 323.5f, 302, textPaint2);

        // Left-pad the balance so it lines up on the right
        int length = balance == null ? 0 : balance.trim().length();
        // The count uses the trimmed length but pads the untrimmed string. For example, "1,234.00"
        // has 8 characters, so 6 spaces are added for 14 in all; a balance of 14 or more
        // characters gets no padding.
        for(int i = 0; i < 14 - length; i++){
            balance =" " + balance;
        }

        // Locked cards show suspendedMessage at x 370 in red instead of the balance at x 390, so
        // both statics must be set by onCreate before this runs.
        if(isLocked == false){
            canvas.drawText(balance, 390, 230, textPaint3);
        } else {
            canvas.drawText(suspendedMessage, 370, 230, redPaint);
        }

        return result;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        FLog.b("ENTER");

        super.onCreate(savedInstanceState);

        SessionManager session_ = SessionManager.getInstance();
        session_.applySavedLanguage(this);

        setContentView(R.layout.activity_my_mastercard);

        String id = null;
        String label = null;
        String name = null;
        String expired = null;
        String cvc = null;
        String balance = null;

        Intent intent = getIntent();
        // Reset before reading, so a missing intent or missing extra means unlocked.
        isLocked = false;
        if (intent != null) {
            id = intent.getStringExtra("th.co.zaltefen.mpay.extra_card_number");
            // The label is the first four characters of the card number, so "5123456789012345"
            // gives "5123"; numbers shorter than four characters give an empty label.
            label = (id != null && id.length() > 3) ? id.substring(0, 4) : "";
            name = intent.getStringExtra("th.co.zaltefen.mpay.extra_card_name");
            expired = intent.getStringExtra("th.co.zaltefen.mpay.extra_card_expire");
            cvc = intent.getStringExtra("th.co.zaltefen.mpay.extra_card_cvc");
            balance = intent.getStringExtra("th.co.zaltefen.mpay.extra_card_balance");
            isLocked = intent.getBooleanExtra("th.co.zaltefen.mpay.extra_card_is_lock", false);
        }

        FLog.b("Info:-");
        FLog.b("name: %s", name);
        FLog.b("balance: %s", balance);
        FLog.b("expired: %s", expired);
        FLog.b("securityCode: %s", label);
        FLog.b("isLock: " + isLocked);

        // Must be set before renderCardBitmap below, which draws it when the card is locked.
        suspendedMessage = getString(R.string.card_is_suspended);

        final ImageView imageFront = (ImageView) findViewById(R.id.imageViewFront);
        final ImageView imageBack = (ImageView) findViewById(R.id.imageViewBack);
        final ViewAnimator mViewFlipper = (ViewAnimator) findViewById(R.id.viewFlipper);

        // One listener serves both faces and the flipper. Tapping the front flips left-to-right
        // and tapping the back flips right-to-left, while a tap on the flipper itself matches
        // neither and does nothing.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (v == imageFront) {
                    AnimationFactory.flipTransition(mViewFlipper, FlipDirection.LEFT_RIGHT);
                } else if (v == imageBack) {
                    AnimationFactory.flipTransition(mViewFlipper, FlipDirection.RIGHT_LEFT);
                }
            }
        };
        mViewFlipper.setOnClickListener(listener);

        if (id != null && id.trim().length() > 0) {
            Bitmap bitmap = renderCardBitmap(getResources(), id, name, balance, label, expired, cvc);
            imageFront.setImageBitmap(bitmap);
        }
        imageFront.setOnClickListener(listener);
        imageBack.setOnClickListener(listener);

        Button buttonOK = (Button) findViewById(R.id.buttonOk);
        buttonOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ActivityUtil.setFontStyle(this, buttonOK, FontStyle.NORMAL);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FLog.b("EXIT");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
