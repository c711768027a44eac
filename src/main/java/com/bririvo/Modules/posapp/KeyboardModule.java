/*
 * Shows a numeric keypad with an edit box inside the current window and lets script code drive it
 * through the jsmethod_ handlers, each replying through the UZModuleContext it receives. open
 * inflates the layout once, wires every key to this object's onClick, and inserts the view. close
 * removes it, while show and hide only toggle visibility. setText, getText and textChanged read or
 * watch the edit box. A non-null rootLayout is the shared "opened" state that every handler checks
 * first. Key presses flow from onClick into applyInput, which edits the text at the caret. The
 * cancel key hides the pad and reports through the context kept from open.
 */
package com.bririvo.Modules.posapp;

import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardModule extends UZModule implements View.OnClickListener {

    /**
     * Non-null means open has run. Only close sets it back to null.
     */
    private RelativeLayout rootLayout;// 键盘view
    private RelativeLayout.LayoutParams layoutParams;// 拟镶嵌到父容器的大小、位置
    /**
     * Package-private so KeyboardTextWatcher can read the current text from it.
     */
    EditText editText;// 键盘的编辑框
    private Button key1Button;//数字1~0
    private Button key2Button;
    private Button key3Button;
    private Button key4Button;
    private Button key5Button;
    private Button key6Button;
    private Button key7Button;
    private Button key8Button;
    private Button key9Button;
    private Button key0Button;
    private Button clearButton;
    private Button deleteButton;
    private ImageButton cancelButton;
    /**
     * Set only when open runs with no existing view. onClick reuses it to report the cancel key,
     * so those events go to the open call's context.
     */
    private UZModuleContext openContext;

    public KeyboardModule(UZWebView webView) {
        super(webView);
    }

    /**
     * The view is built only when rootLayout is null. If it exists but is hidden, the reply tells
     * the caller to use show. If it exists and is visible, the call returns with no reply at all.
     */
    public void jsmethod_open(UZModuleContext callbackContext) {
        if (rootLayout == null) {
            try {
                openContext = callbackContext;// 保留上下文，在监听回调中使用
                // 获取x，y,宽度w
                int x = callbackContext.optInt("x", 0);
                int y = callbackContext.optInt("y", 0);
                int w = callbackContext.optInt("w", 400);
                // 获取show，如果show为false(默认不写视为true)，隐藏键盘
                boolean show = callbackContext.optBoolean("show", true);
                // 键盘视图固定到的窗口
                String fixedOn = callbackContext.optString("fixedOn");
                String hint = callbackContext.optString("hint", "请输入桌号");
                // 加载布局
                rootLayout = (RelativeLayout) mContext.getLayoutInflater().inflate(UZResourcesIDFinder.getResLayoutID("keyboard"), null);
                if (!show) {
                    rootLayout.setVisibility(View.GONE);
                }
                // Lookup failures are swallowed here, and so are listener failures below. A
                // missing edit box still fails at editText.setHint, which reaches the outer catch
                // and produces an error reply.
                try {
                    // 获取组件
                    editText = (EditText) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("etNum"));
                    key0Button = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKey0"));
                    key1Button = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKey1"));
                    key2Button = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKey2"));
                    key3Button = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKey3"));
                    key4Button = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKey4"));
                    key5Button = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKey5"));
                    key6Button = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKey6"));
                    key7Button = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKey7"));
                    key8Button = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKey8"));
                    key9Button = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKey9"));
                    clearButton = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKeyClear"));
                    deleteButton = (Button) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnKeyDelete"));
                    cancelButton = (ImageButton) rootLayout.findViewById(UZResourcesIDFinder.getResIdID("btnCancel"));
                } catch (Exception e) {
                }
                try {
                    // 设置监听
                    key0Button.setOnClickListener(this);
                    key1Button.setOnClickListener(this);
                    key2Button.setOnClickListener(this);
                    key3Button.setOnClickListener(this);
                    key4Button.setOnClickListener(this);
                    key5Button.setOnClickListener(this);
                    key6Button.setOnClickListener(this);
                    key7Button.setOnClickListener(this);
                    key8Button.setOnClickListener(this);
                    key9Button.setOnClickListener(this);
                    clearButton.setOnClickListener(this);
                    deleteButton.setOnClickListener(this);
                    cancelButton.setOnClickListener(this);
                } catch (Exception e) {
                }
                editText.setHint(hint);
                // The height wraps the layout's content. The margins place the top-left corner at
                // (x, y) in the parent: x=10, y=20 gives left 10 and top 20, with right and bottom
                // 0.
                layoutParams = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(x, y, 0, 0);
                insertViewToCurWindow(
                        rootLayout, layoutParams, fixedOn, false);
                JSONObject ret = new JSONObject();
                ret.put("data", "success");
                // Success replies pass false as the second argument and errors pass true. This
                // same context object is used again later by onClick for the cancel event.
                callbackContext.success(ret, false);
            } catch (Exception e) {
                JSONObject err = new JSONObject();
                try {
                    err.put("msg", e.getMessage());
                } catch (JSONException e1) {
                }
                callbackContext.error(null, err, true);
            }
        } else if (rootLayout != null && rootLayout.getVisibility() == View.GONE) {// 键盘已隐藏时提示使用show，未隐藏则直接忽略
            JSONObject ret = new JSONObject();
            try {
                ret.put("data", "数字键盘被隐藏请使用show");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(ret, false);
        }
    }

    /**
     * With no view, only the error is sent. Otherwise the view is removed and both fields are
     * cleared, so the next open inflates a fresh view. That drops the key listeners and any
     * watchers added by textChanged.
     */
    public void jsmethod_close(UZModuleContext callbackContext) {
        if (rootLayout == null) {
            callbackContext.error(null, notInitializedError(), true);
        }
        if (rootLayout != null) {
            try {
                removeViewFromCurWindow(rootLayout);
                rootLayout = null;
                layoutParams = null;
                JSONObject ret = new JSONObject();
                ret.put("data", "success");
                callbackContext.success(ret, false);
            } catch (JSONException e) {
                JSONObject err = new JSONObject();
                try {
                    err.put("msg", e.getMessage());
                } catch (JSONException e1) {
                }
                callbackContext.error(null, err, true);
            }
        }
    }

    public void jsmethod_show(UZModuleContext callbackContext) {
        // Only a hidden keyboard is shown and acknowledged. An already visible keyboard gets no
        // reply, and an unopened one gets the error below.
        if (rootLayout != null && this.rootLayout.getVisibility() == View.GONE) {
            try {
                this.rootLayout.setVisibility(View.VISIBLE);
                JSONObject ret = new JSONObject();
                ret.put("data", "success");
                callbackContext.success(ret, false);
            } catch (JSONException e) {
                JSONObject err = new JSONObject();
                try {
                    err.put("msg", e.getMessage());
                } catch (JSONException e1) {
                }
                callbackContext.error(null, err, true);
            }
        }
        if (rootLayout == null) {
            callbackContext.error(null, notInitializedError(), true);
        }
    }

    public void jsmethod_hide(UZModuleContext callbackContext) {
        if (rootLayout != null) {
            try {
                // Sets GONE even when the pad is already hidden, so a repeated hide still
                // succeeds. The view stays attached, unlike with close, so show can restore it
                // with its text intact.
                this.rootLayout.setVisibility(View.GONE);
                JSONObject ret = new JSONObject();
                ret.put("data", "success");
                callbackContext.success(ret, false);
            } catch (JSONException e) {
                JSONObject err = new JSONObject();
                try {
                    err.put("msg", e.getMessage());
                } catch (JSONException e1) {
                }
                callbackContext.error(null, err, true);
            }
        }
        if (rootLayout == null) {
            callbackContext.error(null, notInitializedError(), true);
        }
    }

    public void jsmethod_setText(UZModuleContext callbackContext) {
        if (rootLayout != null) {
            try {
                // A missing text parameter clears the box.
                String text = callbackContext.optString("text", "");
                editText.setText(text);
                // Moves the caret to the end so the next digit appends. setText also fires any
                // watchers added by textChanged.
                this.editText.setSelection(text.length());
                JSONObject ret = new JSONObject();
                // The reply carries the length, so "123" gives "success3".
                ret.put("data", "success" + text.length());
                callbackContext.success(ret, false);
            } catch (JSONException e) {
                JSONObject err = new JSONObject();
                try {
                    err.put("msg", e.getMessage());
                } catch (JSONException e1) {
                }
                callbackContext.error(null, err, true);
            }
        }
        if (rootLayout == null) {
            callbackContext.error(null, notInitializedError(), true);
        }
    }

    public void jsmethod_getText(UZModuleContext callbackContext) {
        // Uses if/else, so exactly one reply is sent.
        if (rootLayout != null) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("data", editText.getText().toString());
                callbackContext.success(ret, false);
            } catch (JSONException e) {
                JSONObject err = new JSONObject();
                try {
                    err.put("msg", e.getMessage());
                } catch (JSONException e1) {
                }
                callbackContext.error(null, err, true);
            }
        } else {
            callbackContext.error(null, notInitializedError(), true);
        }
    }

    /**
     * No reply is sent now. Each later edit sends the full text through this context via
     * KeyboardTextWatcher. Each call adds another watcher, so two calls produce two reports per
     * edit, one to each context.
     */
    public void jsmethod_textChanged(UZModuleContext callbackContext) {
        if (rootLayout != null) {
            try {
                editText.addTextChangedListener(new KeyboardTextWatcher(this, callbackContext));
            } catch (Exception e) {
                JSONObject err = new JSONObject();
                try {
                    err.put("msg", e.getMessage());
                } catch (JSONException e1) {
                }
                callbackContext.error(null, err, true);
            }
        }
        if (rootLayout == null) {
            callbackContext.error(null, notInitializedError(), true);
        }
    }

    /**
     * Shared error payload for calls made before open or after close.
     */
    private static JSONObject notInitializedError() {
        JSONObject err = new JSONObject();
        try {
            err.put("msg", "模块未初始化，请使用open初始化");
        } catch (JSONException e1) {
        }
        return err;
    }

    //应用 点击键盘
    private void applyInput(Object input) {
        try {
            // Edits happen at the selection start. For example, with "12" and the caret at 1,
            // pressing 5 inserts at index 1, giving "152" with the caret after the 5.
            int index = this.editText.getSelectionStart();
            Editable editable = this.editText.getEditableText();
            // onClick passes digits as boxed Integers and commands as strings.
            if (input instanceof Integer) {// 数字键点击，在光标处插入
                editable.insert(index, String.valueOf(input));
            } else if (input instanceof String) {// 退格或清空
                // The identity comparison matches because onClick passes these same literals, and
                // Java interns string literals. Clear empties the box wherever the caret is.
                if (input == "clear") {
                    this.editText.setText("");
                } else if ((input == "delete") && (index > 0)) {
                    // Removes the one character before the caret, so "152" with the caret at 2
                    // becomes "12". At index 0 nothing happens. Any exception in this method is
                    // swallowed, leaving the text unchanged.
                    editable.delete(index - 1, index);
                }
            }
        } catch (Exception e) {
        }
    }

    // 监听回调
    @Override
    public void onClick(View v) {
        try {
            // Each click looks up every key's resource id again and compares it with the clicked
            // view. Digits and clear/delete go to applyInput.
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKey0")) {
                this.applyInput(0);
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKey1")) {
                this.applyInput(1);
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKey2")) {
                this.applyInput(2);
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKey3")) {
                this.applyInput(3);
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKey4")) {
                this.applyInput(4);
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKey5")) {
                this.applyInput(5);
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKey6")) {
                this.applyInput(6);
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKey7")) {
                this.applyInput(7);
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKey8")) {
                this.applyInput(8);
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKey9")) {
                this.applyInput(9);
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKeyClear")) {
                this.applyInput("clear");
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnKeyDelete")) {
                this.applyInput("delete");
            }
            if (v.getId() == UZResourcesIDFinder.getResIdID("btnCancel")) {
                // Cancel hides the pad rather than removing it, so show can bring it back with its
                // text. It sends {"type":"close"} through the context stored by open, not the one
                // from show or hide.
                this.rootLayout.setVisibility(View.GONE);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("type", "close");
                } catch (JSONException e) {
                }
                openContext.success(ret, false);
            }
        } catch (Exception e) {
        }
    }

}
