/*
 * Tests box packing. The list shows three box types from the server, and picking one opens a form
 * prefilled with its sizes. Sending the form prints a label, which the server then lists under
 * barcode IB1000. The dialog's negative button returns to the list. A size that is not a number
 * leaves the form usable, and the server holds no box.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.galteno.w2w.m_packingbox.PackagingBoxFormActivity;
import ru.galteno.w2w.m_packingbox.PackingBoxMainActivity;

public class PackingTest extends ErpTestCase {

    @Test
    public void aSentBoxPrintsItsLabelAndOkReturnsToTheList() throws Exception {
        login("1001");
        PackingBoxMainActivity list = openModule(R.id.btn_PackingBox, PackingBoxMainActivity.class);
        ListView types = list.findViewById(R.id.packingBoxList);
        assertEquals(3, types.getAdapter().getCount());
        // The first of the three types is the small box.
        assertEquals("Коробка малая", types.getAdapter().getItem(0));

        PackagingBoxFormActivity form = openForm(list);
        // The form opens prefilled with the first type's sizes, 30, 20 and 10.
        assertEquals("30", text(form, R.id.xEditText));
        assertEquals("20", text(form, R.id.yEditText));
        assertEquals("10", text(form, R.id.zEditText));
        form.findViewById(R.id.submitButton).performClick();
        idle();
        // Label number 1000 gives the server barcode IB1000 read below.
        assertEquals("Напечатана этикетка №1000", dialogMessage());
        String box = erp("/api/ibox-info/get-info/", "barcode", "IB1000");
        assertTrue(box.contains("Коробка малая 30×20×10") && box.contains("Этикеток отправлено на печать: 1"));

        // The negative button ends the dialog and starts the list screen again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(PackingBoxMainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSizeThatIsNotANumberShowsTheServersMessage() throws Exception {
        login("1001");
        PackingBoxMainActivity list = Robolectric.buildActivity(PackingBoxMainActivity.class).setup().get();
        // Lets the box types load before a row is clicked.
        idle();
        PackagingBoxFormActivity form = openForm(list);
        ((EditText) form.findViewById(R.id.yEditText)).setText("2O");
        form.findViewById(R.id.submitButton).performClick();
        idle();
        assertEquals("Размеры должны быть целыми числами больше нуля", dialogMessage());
        // The button is enabled again, so the worker can correct the size and resend.
        assertTrue(form.findViewById(R.id.submitButton).isEnabled());
        // An empty output shows that no box was created.
        assertEquals("{\"output\":[]}", erp("/api/ibox-info/get-info/", "barcode", "IB1000"));
    }

    private static PackagingBoxFormActivity openForm(PackingBoxMainActivity list) throws Exception {
        // Clicks the first row, the small box.
        shadowOf((ListView) list.findViewById(R.id.packingBoxList)).performItemClick(0);
        return next(list, PackagingBoxFormActivity.class);
    }
}
