/*
 * Follows a code from the camera scanner back into the ibox info screen. The screen starts the
 * scanner for a result; the test builds the scanner from that same intent, hands it a decoded
 * code, and passes the scanner's result code and intent back to the screen. The screen's list must
 * then match the server's titles for that code. Without the camera permission the tap asks for it
 * first, and a grant reported back starts the scanner.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import ru.galteno.w2w.c_scanner.SimpleBarcodeScannerActivity;
import ru.galteno.w2w.m_ibox_info.IboxInfoMainActivity;

/** The camera scanner as the ibox info screen uses it. */
public class ScannerTest extends ErpTestCase {

    /**
     * The scan button is found by position, as the second child of the code field's parent.
     */
    private static View scanButton(Activity screen) {
        return ((ViewGroup) screen.findViewById(R.id.enterCode).getParent()).getChildAt(1);
    }

    @Test
    public void theScannedCodeRunsTheLookup() throws Exception {
        // Granted before the tap, so the scanner opens without a permission request.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        login("1001");
        IboxInfoMainActivity screen = openModule(R.id.btn_IboxInfo_MainActivity, IboxInfoMainActivity.class);
        scanButton(screen).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SimpleBarcodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

        SimpleBarcodeScannerActivity scanner = Robolectric.buildActivity(SimpleBarcodeScannerActivity.class, scan.intent).setup().get();
        // A decoded CODE_128 result finishes the scanner at once.
        scanner.handleResult(new Result("ROLL-010", null, null, BarcodeFormat.CODE_128));
        assertTrue(scanner.isFinishing());
        shadowOf(screen).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();

        List<String> expected = values(erp("/api/ibox-info/get-info", "barcode", "ROLL-010"), "title");
        // A non-empty expectation keeps the comparison from passing on two empty lists.
        assertTrue(expected.size() > 0);
        assertEquals(expected, rows(screen, R.id.dinamiclist));
    }

    @Test
    public void withoutTheCameraPermissionItIsAskedForAndGrantingOpensTheScanner() throws Exception {
        login("1001");
        IboxInfoMainActivity screen = openModule(R.id.btn_IboxInfo_MainActivity, IboxInfoMainActivity.class);
        scanButton(screen).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The permission request shows up as an activity started for result with the system's
        // request action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is reported back with the request's own code and permissions.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SimpleBarcodeScannerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
