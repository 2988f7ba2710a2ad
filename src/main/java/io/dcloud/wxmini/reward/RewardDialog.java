/*
 * Builds the reward confirmation dialog in code: a message above a continue button and a close
 * button. The buttons carry the platform ids button1 and button2 so that callers and tests can
 * find them by id. Click handling is attached afterwards through the two setters, and nothing in
 * this class dismisses the dialog.
 */
package io.dcloud.wxmini.reward;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 激励广告返回后的确认框：继续领取奖励，或关闭广告
 */
public class RewardDialog extends Dialog {
    private final Button continueButton;
    private final Button closeButton;

    public RewardDialog(Context context) {
        super(context);
        TextView message = new TextView(context);
        message.setText("完成小程序任务后，点击“继续”领取奖励");
        continueButton = new Button(context);
        continueButton.setId(android.R.id.button1);
        continueButton.setText("继续");
        closeButton = new Button(context);
        closeButton.setId(android.R.id.button2);
        closeButton.setText("关闭");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. For example, at density 2.0 this gives 32 px, and the int cast
        // truncates any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(message);
        layout.addView(continueButton);
        layout.addView(closeButton);
        setContentView(layout);
    }

    /**
     * This replaces any earlier listener on the continue button. A plain Button added to the
     * layout does not dismiss the dialog, so the listener must do that itself.
     */
    public void setOnContinueListener(View.OnClickListener listener) {
        continueButton.setOnClickListener(listener);
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }
}
