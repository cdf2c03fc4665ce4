/*
 * Shares a link to the app's store page through the Facebook ShareDialog, then closes itself when
 * sharing ends. onCreate creates a CallbackManager and registers a callback that toasts and
 * finishes on success, cancel or error. onActivityResult forwards results to that manager, which
 * therefore has to exist from onCreate on. The description uses ShareHelper.shareText when it is
 * non-empty and the share_start string otherwise, and the image URL comes from ConfigManager. When
 * the dialog cannot show link content, the activity finishes at once.
 */
package com.lordavia.calculator.component;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.lordavia.calculator.R;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.util.FormatUtils;
import com.lordavia.calculator.util.ShareHelper;
import com.lordavia.calculator.util.ToastUtils;

public class FacebookShareActivity extends FragmentActivity {
    /**
     * This stays null until onCreate runs.
     */
    CallbackManager callbackManager = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Facebook SDK turn the returned result into onSuccess, onCancel or
        // onError on the registered callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // The success toast appears only when a post id came back, but the activity
                // finishes in every case.
                if (!TextUtils.isEmpty(result.getPostId())) {
                    ToastUtils.showToast(getApplicationContext(), getString(R.string.share_success));
                }
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                ToastUtils.showToast(getApplicationContext(), getString(R.string.share_failed));
                finish();
            }
        });
        // This stays null when no share icon URL is configured, so the content is built with no
        // image.
        Uri contentUrl = null;
        String uriStr = ConfigManager.getAppShareIconUrl(this);
        if (!TextUtils.isEmpty(uriStr)) {
            contentUrl = Uri.parse(uriStr);
        }
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentDescription(TextUtils.isEmpty(ShareHelper.shareText)? getString(R.string.share_start) : ShareHelper.shareText)
                .setContentTitle(getString(R.string.share_content))
                .setImageUrl(contentUrl)
                .setContentUrl(Uri.parse(FormatUtils.getAppStoreUrl(this)))
                .build();
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog.show(this, content);
        } else {
            finish();
        }
    }
}
