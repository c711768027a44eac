/*
 * Drives KeyboardModule through ModuleHost under Robolectric, finding its views by resource name
 * in the host Activity and clicking them as a user would. The tests cover open with its position,
 * width, hint and show options, typing at the cursor, show, hide and close, the text set, get and
 * change replies, and the error every other method answers before open.
 */
package com.bririvo.Modules.posapp;

import static com.bririvo.Modules.Replies.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bririvo.Modules.Replies;
import com.bririvo.examples.ModuleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardModuleTest {

    private KeyboardModule module;

    @Before
    public void setUp() throws Exception {
        module = ModuleHost.create(KeyboardModule.class);
    }

    private View view(String name) {
        // getIdentifier looks the id up by name in the app package; an unknown name gives 0,
        // findViewById returns null and the caller throws.
        return ((android.app.Activity) module.getContext()).findViewById(module.getContext().getResources()
                .getIdentifier(name, "id", module.getContext().getPackageName()));
    }

    private void tap(String... names) {
        for (String name : names) {
            view(name).performClick();
        }
    }

    private String data(String method, String params) throws Exception {
        Replies.Reply reply = call(module, method, params).next();
        // On an error reply the test fails with the reply's text as its message.
        assertTrue(reply.text, reply.success);
        return reply.json().getString("data");
    }

    @Test
    public void openTypesAtTheCursorAndCancelReportsClose() throws Exception {
        // x, y and w become the keypad's left margin, top margin and width, as the asserts below
        // check.
        Replies open = call(module, "open", "{x: 10, y: 20, w: 300, hint: '桌号'}");
        assertEquals("success", open.next().json().getString("data"));
        EditText box = (EditText) view("etNum");
        assertEquals("桌号", box.getHint().toString());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((View) box.getParent()).getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);

        tap("btnKey1", "btnKey2", "btnKey3");
        // With the cursor at 1 the next key is inserted there: 123 becomes 1923.
        box.setSelection(1);
        tap("btnKey9");
        assertEquals("1923", box.getText().toString());
        // Delete removes the character before the cursor, the 9 just typed.
        tap("btnKeyDelete");
        assertEquals("123", box.getText().toString());
        tap("btnKeyClear");
        assertEquals("", box.getText().toString());

        tap("btnCancel");
        // Cancel hides the keypad and sends close on the open call without ending that callback.
        assertEquals(View.GONE, ((View) box.getParent()).getVisibility());
        Replies.Reply close = open.next();
        assertEquals("close", close.json().getString("type"));
        assertFalse(close.end);
    }

    @Test
    public void showHideAndClose() throws Exception {
        data("open", "{show: false}");
        View keypad = (View) view("etNum").getParent();
        assertEquals(View.GONE, keypad.getVisibility());
        // A second open while the keypad is hidden does not show it; it answers this text instead.
        assertEquals("数字键盘被隐藏请使用show", data("open", "{}"));
        assertEquals("success", data("show", "{}"));
        assertEquals(View.VISIBLE, keypad.getVisibility());
        assertEquals("success", data("hide", "{}"));
        assertEquals(View.GONE, keypad.getVisibility());
        assertEquals("success", data("close", "{}"));
        // close takes the keypad out of the window, so the next open builds a new one.
        assertNull(keypad.getParent());
        data("open", "{}");
        assertNotSame(keypad, view("etNum").getParent());
    }

    @Test
    public void setTextPutsTheCursorAtTheEndAndGetTextReadsIt() throws Exception {
        data("open", "{}");
        // setText answers success2, not the success the other calls give.
        assertEquals("success2", data("setText", "{text: '12'}"));
        // The key lands after 12, since setText put the cursor at the end.
        tap("btnKey5");
        assertEquals("125", data("getText", "{}"));
    }

    @Test
    public void textChangedSendsTheWholeTextAfterEveryChange() throws Exception {
        data("open", "{}");
        // textChanged keeps its callback open and sends the whole text after each change, first
        // from setText, then from the key.
        Replies changes = call(module, "textChanged", "{}");
        data("setText", "{text: '7'}");
        tap("btnKey8");
        assertEquals("7", changes.next().json().getString("data"));
        Replies.Reply reply = changes.next();
        assertEquals("78", reply.json().getString("data"));
        assertFalse(reply.end);
    }

    @Test
    public void everyMethodButOpenNeedsOpenFirst() throws Exception {
        // Before open, each of these answers the same error msg.
        for (String method : new String[] {"close", "show", "hide", "setText", "getText", "textChanged"}) {
            Replies.Reply reply = call(module, method, "{}").next();
            assertFalse(method, reply.success);
            assertEquals("模块未初始化，请使用open初始化", reply.json().getString("msg"));
        }
    }
}
