/*
 * Exercises the conversation's media screens under Robolectric: the image viewer, video player,
 * gallery picker, video recorder and location sharer. Each screen is built from the intent its
 * caller would send, driven through its buttons, and then checked for the result code and extras
 * it hands back. A stub content provider and a Geocoder shadow supply fixed data: one picture
 * path, and one address held in a static field that each location test fills before building the
 * screen. Before each test, shared state and FileProvider's static cache are cleared. Asynchronous
 * work is driven by idling the main looper and by polling with TestServers.waitFor.
 */
package com.elnetec.chat;

import com.elnetec.TestServers;
import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.elnetec.R;
import com.elnetec.model.PlaceInfo;
import com.elnetec.ui.activities.BaseActivity;
import com.elnetec.ui.activities.GalleryActivity;
import com.elnetec.ui.activities.RecordVideoActivity;
import com.elnetec.ui.activities.ShareLocationActivity;
import com.elnetec.ui.activities.VideoViewActivity;
import com.elnetec.ui.activities.ViewImageActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Issue 5: the media screens of a conversation, each opened as its callers open it, handing back its result. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /** FileProvider keeps the storage folders of the first test that used it; each test has its own. */
    @Before
    public void forgetStorageFolders() throws Exception {
        // Shared test state is reset before the cache is cleared, so every test starts from the
        // same point whatever the previous test left behind.
        TestState.reset();
        // sCache is a private static map, so reflection has to reach it, and get(null) reads it
        // without an instance; being static, it outlives the application Robolectric builds for
        // each test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The application Robolectric creates for the running test; every context-based call in this
     * class goes through it.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs only the main-looper tasks that are already due; work posted with a delay needs idleFor
     * instead, as the image test does.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField sees only fields declared on the given class, not inherited ones, so
     * callers pass the declaring class, such as BaseActivity for nextButton. A missing field
     * throws NoSuchFieldException and a non-View value throws ClassCastException.
     */
    private static View field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (View) f.get(owner);
    }

    @Test
    public void imageOpensInViewerAndDownloads() {
        // The same string goes into the viewer's JSON and is later compared verbatim with the
        // download's URI column.
        String url = "http://127.0.0.1:8089/media/photo.png";
        // The JSON is built by concatenation, which only works because the URL contains no quote
        // or backslash.
        Intent open = new Intent(app(), ViewImageActivity.class)
                .putExtra("image_infor", "{\"path\":\"" + url + "\",\"type\":\"image\"}");
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, open).setup().get();
        // Picasso answers in batches on a delay, so the clock has to move on.
        assertTrue("image never answered", TestServers.waitFor(() -> {
            // Each poll moves the main-looper clock 300 ms and runs what became due; the loading
            // spinner turning GONE is the sign the image arrived.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            return viewer.findViewById(R.id.pgr_loading).getVisibility() == View.GONE;
        }));

        // The right navigation button starts a download; an empty Query matches every request, so
        // a count of 1 means exactly one click made exactly one request.
        viewer.findViewById(R.id.nav_btn_right).performClick();
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor pending = downloads.query(new DownloadManager.Query());
        assertEquals(1, pending.getCount());
        pending.moveToFirst();
        assertEquals(url, pending.getString(pending.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
        // The download service writes only to a file: destination.
        assertEquals("file", Uri.parse(pending.getString(pending.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).getScheme());
    }

    @Test
    public void videoPlaysAndSendHandsItBack() throws Exception {
        // The file only has to exist at the URI the player is given; the 64 bytes are not
        // inspected by the test.
        File clip = new File(app().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);
        }
        Uri video = Uri.fromFile(clip);
        // The thumbnail URI names a file that is never created; only video_uri is compared in the
        // result.
        Intent open = new Intent(app(), VideoViewActivity.class).putExtra("video_uri", video)
                .putExtra("thumbnail_uri", Uri.parse("file:///sdcard/clip.png")).putExtra("is_send", true);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, open).setup().get();
        // The play button's selected state serves as the signal that playback started; it is
        // polled because the start is asynchronous.
        assertTrue("not playing", TestServers.waitFor(() -> player.findViewById(R.id.btn_play).isSelected()));

        // Send must finish with RESULT_OK and return the same URI it was opened with; Uri equality
        // compares the string form.
        player.findViewById(R.id.btn_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals(video, shadowOf(player).getResultIntent().getParcelableExtra("video_uri"));
    }

    /** The phone's media store, holding one picture. */
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query ignores its URI, projection, selection and order, and returns the same
            // single row with only the DATA column, so the gallery must read the file path from
            // DATA.
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            rows.addRow(new Object[]{"/sdcard/DCIM/beach.jpg"});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing: no type, no inserted URI, and zero rows
            // changed, which leaves the provider read-only.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryReturnsThePickedImage() throws Exception {
        // Registering under MediaStore's authority routes the gallery's resolver queries to the
        // stub.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Pictures());
        // The permission is granted before the activity is built, so the gallery can load without
        // a request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // visible() attaches the window, which the grid needs before it can be measured and laid
        // out.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(app(), GalleryActivity.class).putExtra("max", 4)).setup().visible().get();
        RecyclerView grid = gallery.findViewById(R.id.recyclerView_gallery);
        // Measuring with unspecified specs and laying out to 600×600 makes the RecyclerView bind
        // its rows; without it, getChildAt(0) would be null.
        grid.measure(0, 0);
        grid.layout(0, 0, 600, 600);
        grid.getChildAt(0).performClick();

        // nextButton is private to BaseActivity, so it is reached through field().
        field(gallery, BaseActivity.class, "nextButton").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // List.equals compares elements, so whatever List type the extra holds matches as long as
        // it contains just the stub's one path.
        assertEquals(List.of("/sdcard/DCIM/beach.jpg"), shadowOf(gallery).getResultIntent().getSerializableExtra("result"));
    }

    @Test
    public void recordedVideoIsPreviewedAndHandedBack() throws Exception {
        // One back-facing camera is registered at id 0, along with a low-quality profile for that
        // id, so the recorder can find a camera and a profile to record with.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_LOW, 2, 2, 192000, 15, 176, 144, 3, 12200, 8000, 1));
        // Camera and audio permissions are granted before the build, so recording starts without a
        // request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        RecordVideoActivity recorder = Robolectric.buildActivity(RecordVideoActivity.class).setup().get();
        // Runs the camera setup the screen queued on the main looper before the record button is
        // used.
        idle();
        View record = recorder.findViewById(R.id.btn_record);
        record.performClick();
        assertTrue("not recording", record.isSelected());

        // The camera writes the clip while it records.
        Object camera = recorder.getFragmentManager().findFragmentById(R.id.fragment_content);
        // The fragment's private output field holds the file the recording targets; getClass() is
        // used because the field is looked up on the fragment's runtime class. The test writes the
        // bytes itself so the file exists when recording stops.
        Field output = camera.getClass().getDeclaredField("output");
        output.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((File) output.get(camera))) {
            out.write(new byte[64]);
        }
        // The second click stops recording, and idling lets the screen start the preview.
        record.performClick();
        idle();

        // getNextStartedActivityForResult keeps the request code with the intent, which
        // receiveResult needs later.
        Intent preview = shadowOf(recorder).getNextStartedActivityForResult().intent;
        assertEquals(VideoViewActivity.class.getName(), preview.getComponent().getClassName());
        // The player is built from the exact intent the recorder sent, as the system would do.
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, preview).setup().get();
        player.findViewById(R.id.btn_send).performClick();
        // receiveResult looks up the request code by the preview intent and delivers the player's
        // result to the recorder's onActivityResult; the recorder must then finish with the same
        // video_uri.
        shadowOf(recorder).receiveResult(preview, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        assertEquals(preview.getParcelableExtra("video_uri"),
                shadowOf(recorder).getResultIntent().getParcelableExtra("video_uri"));
    }

    /** The device's geocoding service, knowing one place. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so it lives across tests in this class; each location test sets it through
         * knowHarbourCafe before building the screen. The shadow returns it for any coordinates
         * and any max, and returns null if it was never set.
         */
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return found;
        }
    }

    private static void knowHarbourCafe() {
        // Only the feature name and the first address line are set; the feature name is what the
        // shared PlaceInfo is expected to carry as its name.
        Address address = new Address(Locale.US);
        address.setFeatureName("Harbour Cafe");
        address.setAddressLine(0, "1 Quay St, Port Town");
        Places.found = List.of(address);
    }

    private static PlaceInfo sharedPlace(ShareLocationActivity share) throws Exception {
        // Confirms the screen, asserts RESULT_OK first, and then reads the "location" extra as a
        // PlaceInfo.
        field(share, BaseActivity.class, "nextButton").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        return (PlaceInfo) shadowOf(share).getResultIntent().getSerializableExtra("location");
    }

    /** The user taps the map where the Harbour Cafe is. */
    private static void tapHarbourCafe(ShareLocationActivity share) {
        // The getMapAsync callback is captured in an AtomicReference because a lambda can only
        // write through an effectively final holder; idle() runs the queued callback, and without
        // it map.get() would be null.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) share.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        idle();
        // These coordinates are the ones the tests later compare against the shared latitude.
        map.get().performMapClick(new LatLng(51.5, -0.12));
    }

    @Test
    @Config(shadows = Places.class)
    public void tappedPlaceIsSharedBack() throws Exception {
        // The geocoder answer has to be in place before the screen exists, so the first tap's
        // lookup finds it.
        knowHarbourCafe();
        ShareLocationActivity share = Robolectric.buildActivity(ShareLocationActivity.class,
                new Intent(app(), ShareLocationActivity.class).putExtra("title", "Share location")).setup().get();
        idle();
        tapHarbourCafe(share);
        // The detail panel appears once the tap has resolved to a place.
        assertTrue(share.findViewById(R.id.layout_location_detail).isShown());

        PlaceInfo place = sharedPlace(share);
        assertNotNull(place);
        assertEquals("Harbour Cafe", place.getName());
        // The tolerance absorbs any double rounding as the latitude passes through PlaceInfo.
        assertEquals(51.5, place.getLatitude(), 1e-9);
    }

    @Test
    @Config(shadows = Places.class)
    public void tappedPlaceIsStillSharedAfterRotation() throws Exception {
        knowHarbourCafe();
        // The controller is kept so the screen can be recreated later with its saved state.
        ActivityController<ShareLocationActivity> controller = Robolectric.buildActivity(ShareLocationActivity.class,
                new Intent(app(), ShareLocationActivity.class).putExtra("title", "Share location")).setup();
        idle();
        tapHarbourCafe(controller.get());

        // recreate() destroys the screen and builds a new instance from its saved state; only that
        // new instance may be used from here on. The chosen place must survive the rebuild.
        ShareLocationActivity share = controller.recreate().get();
        idle();
        assertTrue(share.findViewById(R.id.layout_map_search).isShown());
        PlaceInfo place = sharedPlace(share);
        assertEquals("Harbour Cafe", place.getName());
        assertEquals(51.5, place.getLatitude(), 1e-9);
    }

    @Test
    @Config(shadows = Places.class)
    public void deviceLocationFoundBeforeTheMapIsShared() throws Exception {
        knowHarbourCafe();
        // Location permissions and a fresh GPS fix at the tapped coordinates let the screen find
        // the device's place without any tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The client connects and the fix comes while the map is not laid out yet.
        ActivityController<ShareLocationActivity> controller = Robolectric.buildActivity(ShareLocationActivity.class,
                new Intent(app(), ShareLocationActivity.class).putExtra("title", "Share location")).create().start();
        idle();
        ShareLocationActivity share = controller.resume().visible().get();
        idle();
        assertTrue(share.findViewById(R.id.layout_location_detail).isShown());
        assertEquals("Harbour Cafe", sharedPlace(share).getName());
    }
}
