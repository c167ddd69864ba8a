package asp.emoticons.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Taps as a user would: on the laid-out child view of a list or grid. */
final class Ui {

    /** Tiles decode their images in AsyncTasks: run those at once, so idling shows every result. */
    static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The resource names a query returns, in its order; closes the cursor. */
    static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex(SQLHelper.KEY_RES)));
        }
        cursor.close();
        return names;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(AdapterView<?> view, int position) {
        idle();
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    static void tap(AdapterView<?> view, int position) {
        view.performItemClick(row(view, position), position, view.getItemIdAtPosition(position));
        idle();
    }

    static void longPress(AdapterView<?> view, int position) {
        row(view, position).performLongClick();
        idle();
    }

    /** Long-presses the tile and confirms its delete dialog. */
    static void delete(AdapterView<?> view, int position) {
        longPress(view, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
