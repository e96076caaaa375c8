/*
 * Acts as an entry activity: it shows a full-screen splash image, then either asks for privacy
 * consent or forwards to the activity that handles TARGET_ACTION in this package. startSplash
 * shows the image and schedules continueAfterSplash after SPLASH_DURATION_MS, or calls it at once
 * when no image can be decoded. continueAfterSplash reads the asset JSON, builds a ProtocolConfig
 * and picks the dialog or navigation. The handler, bitmap, image view and dialog fields are shared
 * with onDestroy, which cancels the pending callback and releases them; navigating makes the
 * forward step run at most once.
 */
package com.telnorel.publishsdk.internal.splash;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnorel.publishsdk.internal.web.YGWebActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SDK 内置入口闪屏 + 隐私协议弹窗。
 */
public class YGSplashActivity extends Activity {

    private static final String TAG = "YGSplashActivity";

    /**
     * The delay applies only when a splash image was decoded; otherwise the activity continues
     * immediately.
     */
    private static final long SPLASH_DURATION_MS = 1500;
    /**
     * Resolved by name in this app's drawable resources at runtime, so no compile-time reference
     * is needed; if it is absent, the splash is skipped.
     */
    private static final String SPLASH_IMAGE_NAME = "telnorel_splash_image_0";
    private static final String SDK_PARAMS_ASSET_PATH = "YGResources/sdkParams.json";
    private static final String TARGET_ACTION = "com.yougusdk.MAIN";

    /**
     * Bound to the main looper so the delayed continuation runs on the UI thread, and owned by
     * this instance so onDestroy can cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap splashBitmap;
    private ImageView splashImageView;
    private Dialog privacyDialog;
    /**
     * Set on the first navigateToMainActivity call so that later calls return without starting a
     * second activity.
     */
    private boolean navigating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set; content is only set
        // later, inside startSplash.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        startSplash();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending delayed continueAfterSplash so it cannot show a dialog or navigate
        // after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // The dialog is tied to this activity's window, so it is dismissed here rather than left
        // to outlive it.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
        privacyDialog = null;
        if (splashImageView != null) {
            splashImageView.setImageDrawable(null);
            splashImageView = null;
        }
        // Recycling happens only after the image view has dropped its drawable, so nothing is left
        // drawing a recycled bitmap.
        if (splashBitmap != null && !splashBitmap.isRecycled()) {
            splashBitmap.recycle();
        }
        splashBitmap = null;
        super.onDestroy();
    }

    /**
     * Back does nothing on this screen; together with the non-cancelable dialog, the only ways out
     * are the dialog buttons or navigation.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {}  // 屏蔽返回键

    private void startSplash() {
        int splashRes = getResources().getIdentifier(
            SPLASH_IMAGE_NAME, "drawable", getPackageName());

        // getIdentifier returns 0 when no drawable has that name, and the flow then goes straight
        // to the consent or navigation step.
        if (splashRes == 0) {
            showBlankBackground();
            continueAfterSplash();
            return;
        }

        splashBitmap = decodeSplashBitmap(splashRes);
        // A resource that exists but cannot be decoded is treated the same as a missing one.
        if (splashBitmap == null) {
            showBlankBackground();
            continueAfterSplash();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        splashImageView = new ImageView(this);
        splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashImageView.setImageBitmap(splashBitmap);
        root.addView(splashImageView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        setContentView(root);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                continueAfterSplash();
            }
        }, SPLASH_DURATION_MS);
    }

    private void continueAfterSplash() {
        // On any read failure this is an empty string, which parseJson maps to defaults with the
        // dialog off, so the activity navigates directly.
        String json = readSDKParamsJSON();
        ProtocolConfig config = ProtocolConfig.parseJson(json);
        // The dialog appears only when the config asks for it and PrivacyPrefs.isPrivacyAccepted
        // returns false.
        if (config.isShowProtocol() && !PrivacyPrefs.isPrivacyAccepted(this)) {
            showPrivacyDialog(config);
        } else {
            navigateToMainActivity();
        }
    }

    /** 显示隐私协议弹窗。 */
    private void showPrivacyDialog(ProtocolConfig config) {
        // When the activity is already finishing, neither the dialog nor navigation happens; the
        // activity just ends.
        if (isFinishing()) return;

        final Dialog dialog = new Dialog(this);
        // Kept in a field so onDestroy can dismiss it if the activity dies while it is open.
        privacyDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close it; only the two buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // 对话框内容
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        // 圆角背景
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setShape(GradientDrawable.RECTANGLE);
        bgDrawable.setColor(Color.WHITE);
        bgDrawable.setCornerRadius(dpToPx(12));
        contentLayout.setBackground(bgDrawable);

        // 标题
        TextView titleView = new TextView(this);
        titleView.setText("个人信息保护引导");
        titleView.setTextSize(20);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, dpToPx(16));
        contentLayout.addView(titleView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // 内容正文
        TextView contentView = new TextView(this);
        contentView.setTextSize(13);
        contentView.setTextColor(Color.BLACK);
        contentView.setLineSpacing(dpToPx(2), 1.0f);
        // A transparent highlight keeps tapped link text from showing a selection background.
        contentView.setHighlightColor(Color.TRANSPARENT);
        contentView.setText(buildPrivacyContent(config));
        // Without LinkMovementMethod the ClickableSpans added by makeLink would not receive taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.addView(contentView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // This becomes the scroll view's fixed height rather than an upper bound: 45% of screen
        // height, but at least 180dp. Example: 2400px tall screen gives 1080px.
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.45f);
        maxHeight = Math.max(dpToPx(180), maxHeight);
        contentLayout.addView(scrollView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            maxHeight
        ));

        // 按钮行
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setPadding(0, dpToPx(16), 0, 0);

        Button rejectBtn = createDialogButton("拒绝", Color.DKGRAY);
        Button agreeBtn = createDialogButton("同意", Color.parseColor("#FF5722"));

        // Zero width with weight 1 on both buttons splits the row into equal halves, with 8dp
        // between them.
        buttonLayout.addView(rejectBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        agreeParams.leftMargin = dpToPx(8);
        buttonLayout.addView(agreeBtn, agreeParams);

        contentLayout.addView(buttonLayout, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        dialog.setContentView(contentLayout);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the rounded corners of contentLayout show;
            // width is 90% of screen width, for example 1080px gives 972px.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Consent is recorded through PrivacyPrefs before the dialog closes and navigation
                // starts.
                PrivacyPrefs.setPrivacyAccepted(YGSplashActivity.this);
                dialog.dismiss();
                // The field is cleared only if it still refers to this dialog instance.
                if (privacyDialog == dialog) privacyDialog = null;
                navigateToMainActivity();
            }
        });
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                if (privacyDialog == dialog) privacyDialog = null;
                // Rejecting records nothing and does not navigate; the activity simply finishes.
                finish();
            }
        });
    }

    private SpannableString buildPrivacyContent(ProtocolConfig config) {
        // Contains HTML line breaks that Html.fromHtml converts; the four bracketed titles must
        // appear here exactly as makeLink searches for them, or they stay plain text.
        String baseText =
            "根据《常见类型移动互联网应用程序必要个人信息范围规定》, 本APP属于\"网络游戏类\", 主要功能为“提供网络游戏产品和服务。<br><br>" +
            "1.为给您提供游戏资源加载服务，我们可能会申请手机存储权限;<br>" +
            "2.我们将使用您的网络权限,实现游戏内联网功能;<br>" +
            "3.为了信息推送和账号安全，我们会申请系统设备权限收集设备信息、日志信息;<br>" +
            "4.我们会努力采取各种安全技术保护您的个人信息,未经您同意,我们不会从第三方获取、共享或对外提供您的信息<br><br>" +
            "其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户注册协议》、《用户隐私协议》、《儿童隐私保护指引》、《第三方信息共享清单》。<br><br>" +
            "请您知悉，您同意隐私政策仅代表您已了解应用提供的功能，以及功能运行所需的必要个人信息，并不代表您已同意我们可以收集非必要个人信息，非必要个人信息会根据您使用过程中的授权情况单独征求您的同意。";

        SpannableString ss;
        // FROM_HTML_MODE_LEGACY is used from API 24 on, and the deprecated single-argument form on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ss = new SpannableString(Html.fromHtml(baseText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            @SuppressWarnings("deprecation")
            Spanned htmlSpanned = Html.fromHtml(baseText);
            ss = new SpannableString(htmlSpanned);
        }

        // Each title is linked only at its first occurrence in the text.
        makeLink(ss, "《用户注册协议》", config.getUserAgreementUrl());
        makeLink(ss, "《用户隐私协议》", config.getPrivacyPolicyUrl());
        makeLink(ss, "《儿童隐私保护指引》", config.getChildrenPolicyUrl());
        makeLink(ss, "《第三方信息共享清单》", config.getThirdPartySharingUrl());
        return ss;
    }

    private void makeLink(SpannableString ss, String label, final String url) {
        // The search runs on the converted text, so the offsets match the spannable rather than
        // the raw HTML source; a missing label adds no span.
        int start = ss.toString().indexOf(label);
        if (start < 0) return;
        int end = start + label.length();
        ss.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                YGWebActivity.open(YGSplashActivity.this, url);
                // Applies a fade to the web screen opened by YGWebActivity.open.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The color argument fills the rounded background; the text is always white.
     */
    private Button createDialogButton(String text, int color) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(15);
        btn.setAllCaps(false);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(color);
        bg.setCornerRadius(dpToPx(4));
        btn.setBackground(bg);

        btn.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        return btn;
    }

    /**
     * Decodes in two passes: first the bounds only, to size the sample, then the pixels at the
     * reduced size.
     */
    private Bitmap decodeSplashBitmap(int resId) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resId, bounds);
            // Non-positive bounds mean the resource could not be read as a bitmap, and null sends
            // the caller to the blank-screen fallback.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int targetWidth = Math.max(1, metrics.widthPixels);
            int targetHeight = Math.max(1, metrics.heightPixels);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four and drops alpha, which halves the
            // memory of the full-screen image.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = calculateInSampleSize(
                bounds.outWidth, bounds.outHeight, targetWidth, targetHeight);
            return BitmapFactory.decodeResource(getResources(), resId, options);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "decode splash image out of memory", e);
            return null;
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "splash image resource not found", e);
            return null;
        } catch (RuntimeException e) {
            Log.w(TAG, "decode splash image failed", e);
            return null;
        }
    }

    /**
     * Doubles the power-of-two sample while half the image still covers the screen after dividing.
     * Example: 4320x7680 image on 1080x1920 gives halves 2160x3840; at 1 and 2 both fit, so it
     * reaches 4; at 4, 540 is below 1080, so it returns 4. An image no larger than the screen
     * keeps 1.
     */
    private int calculateInSampleSize(int width, int height, int targetWidth, int targetHeight) {
        int sampleSize = 1;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        while ((halfWidth / sampleSize) >= targetWidth && (halfHeight / sampleSize) >= targetHeight) {
            sampleSize *= 2;
        }
        return Math.max(1, sampleSize);
    }

    private void navigateToMainActivity() {
        if (navigating) return;
        navigating = true;

        Intent intent = new Intent(TARGET_ACTION);
        // Restricting the intent to this package means only this app's own activities can match
        // the action.
        intent.setPackage(getPackageName());
        // With no matching activity, the splash finishes and leaves nothing running from this
        // flow.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Log.w(TAG, "target activity not found for action: " + TARGET_ACTION);
            finish();
            return;
        }
        try {
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "start target activity failed", e);
        } catch (RuntimeException e) {
            Log.w(TAG, "start target activity failed", e);
        }
        // The splash finishes in every case, including after a failed start, so it does not stay
        // on the back stack.
        finish();
    }

    /**
     * Reads the whole asset into memory in 1KB chunks and decodes it as UTF-8; it returns an empty
     * string on any failure.
     */
    private String readSDKParamsJSON() {
        InputStream is = null;
        try {
            is = getAssets().open(SDK_PARAMS_ASSET_PATH);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            return baos.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "read sdk params failed", e);
        } catch (RuntimeException e) {
            Log.w(TAG, "read sdk params failed", e);
        } finally {
            // Closing in finally releases the stream on success and on every caught failure alike.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return "";
    }

    private void showBlankBackground() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);
    }

    private int dpToPx(int dp) {
        // The cast truncates: at density 2.75, 16dp becomes 44px and 2dp becomes 5px.
        return (int) android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP,
            dp,
            getResources().getDisplayMetrics()
        );
    }
}
