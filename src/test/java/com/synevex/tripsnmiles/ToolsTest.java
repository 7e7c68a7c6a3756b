/*
 * Exercises the tools tab and the main screen's options menu on a host set up to look like a
 * phone. phone() runs before each test; it mounts external storage and links the database folder
 * path the app computes to the one Robolectric uses. saveSetup() fills and saves the setup form on
 * tab 3, and menu() builds the options menu and picks one item. The tests cover several features:
 * setup values reload and steer later screens, a non-numeric increment is refused, and trips
 * export as CSV, both to a file and by email. Backup and restore, and deleting all trips and gas,
 * are covered as well.
 */
package com.synevex.tripsnmiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.Spinner;

import com.synevex.tripsnmiles.premium.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The tools tab and the options menu (jobs 8 to 10).
 */
public class ToolsTest extends ScreenTest {

    /**
     * Makes the host look like a phone: external storage mounted, and the app's databases folder
     * where DBAdapter.getDbFullName() says it is, below Environment.getDataDirectory().
     */
    @Before
    public void phone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The real folder holding the app's databases under Robolectric.
        File databases = RuntimeEnvironment.getApplication().getDatabasePath("tripsnmiles").getParentFile();
        databases.mkdirs();
        Path link = Paths.get(Environment.getDataDirectory().getPath(), "data", "com.synevex.tripsnmiles.premium", "databases");
        Files.createDirectories(link.getParent());
        // The link may remain from an earlier test, and createSymbolicLink throws if the path
        // already exists.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, databases.toPath());
    }

    private void saveSetup(int unitSystem, int mileageMode, String increment, String email) {
        saveSetup(unitSystem, mileageMode, increment, email, 0);
    }

    private void saveSetup(int unitSystem, int mileageMode, String increment, String email, int category) {
        // Tab 3 is the tools tab; its setup controls are filled in before save is clicked.
        tab(3);
        ((Spinner) top().findViewById(R.id.defaultCategorySpinner)).setSelection(category);
        ((Spinner) top().findViewById(R.id.UnitSystemSpinner)).setSelection(unitSystem);
        ((Spinner) top().findViewById(R.id.MileageModeSpinner)).setSelection(mileageMode);
        type(R.id.mileageIncrement, increment);
        type(R.id.email, email);
        click(R.id.save);
    }

    /** Opens the options menu that the main screen builds and picks an item. */
    private void menu(int item) {
        // A RoboMenu lets onCreateOptionsMenu fill a menu off-device; each assertTrue requires the
        // screen to report the menu as created and the item as handled.
        Menu menu = new RoboMenu(top());
        assertTrue(top().onCreateOptionsMenu(menu));
        assertTrue(top().onOptionsItemSelected(menu.findItem(item)));
        // Runs posted work so the resulting toast or dialog is there to check.
        idle();
    }

    @Test
    public void savedSetupIsShownAgainAndFollowed() {
        startMain();
        addCar("Golf", true);
        openCategories();
        addCategory("Business");
        pressBack();
        // The second back press returns to the main screen, which is kept so it can be restarted
        // below.
        ActivityMain main = pressBack();
        // Category position 1 must be the newly added Business, as checked after the restart.
        saveSetup(DBAdapter.UNIT_SYSTEM_IMPERIAL, DBAdapter.MILAGEMODE_BLANK, "15", "me@example.com", 1);
        assertEquals("The setup was saved", toast());
        assertEquals("mpg", textOf(R.id.gaslistusageheaderview));

        // Restarting on tab 3 and following to the new activity shows the setup as reloaded from
        // the database, not as typed.
        main.restart(3);
        follow();
        assertEquals("Business", ((Cursor) ((Spinner) top().findViewById(R.id.defaultCategorySpinner)).getSelectedItem()).getString(1));
        assertEquals(DBAdapter.UNIT_SYSTEM_IMPERIAL, ((Spinner) top().findViewById(R.id.UnitSystemSpinner)).getSelectedItemPosition());
        assertEquals(DBAdapter.MILAGEMODE_BLANK, ((Spinner) top().findViewById(R.id.MileageModeSpinner)).getSelectedItemPosition());
        assertEquals("15", textOf(R.id.mileageIncrement));
        assertEquals("me@example.com", textOf(R.id.email));
        assertEquals("mpg", textOf(R.id.gaslistusageheaderview));

        addGas("1000", "40", "50");
        addGas("1500", "25", "40");
        // The 500 miles between the fills at 1000 and 1500, divided by the 25 bought at 1500, give
        // the 20.0 shown.
        assertEquals("miles per gallon", today + " 1500 25 40.00 20.0", rows(R.id.gaslistview).get(0));

        addTrip("1000", "1050", "");
        click(R.id.newtripbutton);
        // Opening the new trip shows the saved setup at work: the start is copied from the last
        // end, 1050, the end stays blank in blank mode, the distance label shows the increment 15,
        // and Business is preselected.
        open();
        assertEquals("1050", textOf(R.id.OdoStart));
        assertEquals("the end is left blank", "", textOf(R.id.OdoEnd));
        assertEquals("Distance: 15 miles", textOf(R.id.DistanceLabel));
        assertEquals("Business", ((Cursor) ((Spinner) top().findViewById(R.id.CategorySpinner)).getSelectedItem()).getString(1));
    }

    @Test
    public void nonNumericIncrementIsRefused() {
        startMain();
        saveSetup(DBAdapter.UNIT_SYSTEM_IMPERIAL, DBAdapter.MILAGEMODE_BLANK, "ten", "");
        assertEquals("You must enter a numeric value for the mileage increment", toast());
        ActivityMain main = top();
        // An empty setup cursor means the refused save wrote no row.
        Cursor setup = main.mDbHelper.getSetup();
        assertEquals("nothing was stored", 0, setup.getCount());
        setup.close();
    }

    private static File csvFile() {
        return new File(Environment.getExternalStorageDirectory(), "tripsnmiles/tripsnmiles.csv");
    }

    private List<String> exportedLines() throws Exception {
        return Files.readAllLines(csvFile().toPath());
    }

    @Test
    public void exportWritesTripsWithTheirGasAsCsv() throws Exception {
        startMain();
        saveSetup(DBAdapter.UNIT_SYSTEM_METRIC, DBAdapter.MILAGEMODE_LASTPLUSONE, "1", "");
        addCar("Golf", true);
        addTrip("1000", "1050", "first");
        addTrip("1050", "1100", "the \"second\"");
        addGas("1020", "40", "50.5");
        tab(3);
        click(R.id.export);
        assertEquals("Exported to " + csvFile().getPath(), toast());
        List<String> lines = exportedLines();
        // A header line plus one line for each of the two trips.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("tripdate,odostart,odoend,distance,isbusiness,category,trip_comment,vehicle_name"));
        // The newest trip comes first; every field is quoted and inner quotes are doubled, and
        // this trip has no gas, so both gas fields are empty.
        assertEquals("\"" + today + "\",\"1050\",\"1100\",\"50\",\"1\",\"(no category)\",\"the \"\"second\"\"\",\"Golf\",\"\",\"15000\",\"2020-01-15\",\"\",\"\",\"l/100km\"", lines.get(1));
        // The fill at odometer 1020 lies within the 1000 to 1050 trip, so its 40 and 50.5 appear
        // on that line.
        assertEquals("the gas is summed onto the trip it was bought on", "\"" + today + "\",\"1000\",\"1050\",\"50\",\"1\",\"(no category)\",\"first\",\"Golf\",\"\",\"15000\",\"2020-01-15\",\"40\",\"50.5\",\"l/100km\"", lines.get(2));

        // Unmounting the storage checks that export is refused when it cannot write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.export);
        assertEquals("External storage is not available for writing", toast());
    }

    @Test
    public void sendEmailMailsTheCsvToTheSetupAddress() throws Exception {
        startMain();
        saveSetup(DBAdapter.UNIT_SYSTEM_METRIC, DBAdapter.MILAGEMODE_LASTPLUSONE, "1", "me@example.com");
        addCar("Golf", true);
        addTrip("1000", "1050", "first");
        tab(3);
        click(R.id.sendemail);
        // Sending opens a chooser around an ACTION_SEND intent.
        Intent chooser = shadow(top()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Arrays.asList("me@example.com"), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Trips and miles export", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment matches the exported file, so sending also exports it: a header plus the
        // single trip.
        assertEquals(exportedLines(), Files.readAllLines(Paths.get(attached.getPath())));
        assertEquals(2, exportedLines().size());
    }

    @Test
    public void restoreBringsBackTheBackedUpData() {
        startMain();
        addCar("Golf", true);
        addTrip("1000", "1050", "kept");
        menu(ActivityMain.MENU_RESTORE);
        // Restoring before any backup exists is refused and changes nothing.
        assertEquals("Database backup file does not exist, cannot import.", toast());

        menu(ActivityMain.MENU_BACKUP);
        assertEquals("The database was backed up", toast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "tripsnmiles/tripsnmiles.backup").exists());
        addTrip("1050", "1070", "after the backup");
        assertEquals(2, rows(R.id.triplistview).size());

        // Restoring drops the trip added after the backup, and follow() moves on to the screen the
        // restore reopens.
        menu(ActivityMain.MENU_RESTORE);
        assertEquals("The database was restored", toast());
        follow();
        assertEquals(Arrays.asList(today + " 1000 1050 50 (no category) kept"), rows(R.id.triplistview));
    }

    @Test
    public void deleteAllAsksThenDeletesTripsAndGas() {
        startMain();
        addCar("Golf", true);
        addTrip("1000", "1050", "");
        addGas("1020", "40", "50");
        menu(ActivityMain.MENU_DELETE_ALL);
        // Declining the confirmation dialog leaves the gas row in place.
        answer(false);
        assertEquals(1, rows(R.id.gaslistview).size());
        menu(ActivityMain.MENU_DELETE_ALL);
        answer(true);
        assertEquals(0, rows(R.id.gaslistview).size());
        tab(0);
        assertEquals(0, rows(R.id.triplistview).size());
        tab(2);
        // Delete all clears trips and gas but keeps the vehicle.
        assertEquals("vehicles stay", 1, rows(R.id.carlistview).size());

        menu(ActivityMain.MENU_QUIT);
        assertTrue(top().isFinishing());
    }
}
