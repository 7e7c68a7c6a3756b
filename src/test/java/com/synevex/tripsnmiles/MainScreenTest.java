package com.synevex.tripsnmiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.synevex.tripsnmiles.premium.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The trips, gas and cars tabs and the screens they open (jobs 2 to 7).
 */
public class MainScreenTest extends ScreenTest {

    private boolean checked(int row) {
        ListView cars = top().findViewById(R.id.carlistview);
        ImageView check = cars.getChildAt(row).findViewById(R.id.selectedcar);
        return shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.btn_check_buttonless_dark_on;
    }

    @Test
    public void vehiclesAreAddedListedAndEdited() {
        startMain();
        addCar("Golf", true);
        ActivityMain main = addCar("Polo", false);
        assertEquals("the main screen comes back on the cars tab", 2, main.getTabHost().getCurrentTab());
        assertEquals(Arrays.asList("Golf", "Polo"), rows(R.id.carlistview));
        assertTrue(checked(0));
        assertFalse(checked(1));

        clickRow(R.id.carlistview, 1);
        open();
        assertEquals("Edit a vehicle", textOf(R.id.EditCarTitle));
        assertEquals("15000", textOf(R.id.CarLimit));
        type(R.id.CarName, "Polo GTI");
        click(R.id.SaveCarButton);
        back();
        assertEquals(Arrays.asList("Golf", "Polo GTI"), rows(R.id.carlistview));
    }

    @Test
    public void touchOnCheckMakesVehicleActiveAndTabsFollowIt() {
        startMain();
        addCar("Golf", true);
        addTrip("1000", "1050", "golf trip");
        addCar("Polo", false);
        rows(R.id.carlistview);

        touchIcon(((ListView) top().findViewById(R.id.carlistview)).getChildAt(1));
        ActivityMain main = follow();
        assertEquals("the screen restarts on the same tab", 2, main.getTabHost().getCurrentTab());
        assertFalse(checked(0));
        assertTrue(checked(1));
        tab(0);
        assertEquals(0, rows(R.id.triplistview).size());

        addTrip("500", "520", "polo trip");
        assertEquals(Arrays.asList(today + " 500 520 20 (no category) polo trip"), rows(R.id.triplistview));

        main = top();
        for (int i = 10; i < 35; i++) {
            main.mDbHelper.insertVehicle(java.sql.Date.valueOf("2020-01-15"), 15000, 0, "Car" + i, "");
        }
        main.restart(2);
        follow();
        ListView cars = touchLastIconAfterScrolling(R.id.carlistview);
        assertEquals("Car34", text(cars.getChildAt(cars.getChildCount() - 1)).trim());
        assertTrue("a row that came into view on scrolling makes its own vehicle active", checked(cars.getChildCount() - 1));
    }

    private View row(int listId, int i) {
        rows(listId);
        return ((ListView) top().findViewById(listId)).getChildAt(i);
    }

    @Test
    public void tripsAreAddedEditedAndDeleted() {
        startMain();
        addCar("Golf", true);
        addTrip("1000", "1050", "Client A");
        addTrip("1060", "1100", "Client B");
        assertEquals(Arrays.asList(today + " 1060 1100 40 (no category) Client B",
                today + " 1000 1050 50 (no category) Client A"), rows(R.id.triplistview));
        TextView start = row(R.id.triplistview, 0).findViewById(R.id.rowodostart);
        assertEquals("a gap to the trip before is marked", Color.RED, start.getCurrentTextColor());
        start = row(R.id.triplistview, 1).findViewById(R.id.rowodostart);
        assertNotEquals(Color.RED, start.getCurrentTextColor());

        clickRow(R.id.triplistview, 1);
        open();
        assertEquals("Edit an existing trip", textOf(R.id.EditTitle));
        assertEquals("1000", textOf(R.id.OdoStart));
        assertEquals("1050", textOf(R.id.OdoEnd));
        assertEquals("Client A", textOf(R.id.TripComment));
        type(R.id.OdoEnd, "1060");
        click(R.id.SaveTripButton);
        back();
        assertEquals(Arrays.asList(today + " 1060 1100 40 (no category) Client B",
                today + " 1000 1060 60 (no category) Client A"), rows(R.id.triplistview));
        start = row(R.id.triplistview, 0).findViewById(R.id.rowodostart);
        assertNotEquals("the gap is closed", Color.RED, start.getCurrentTextColor());

        contextMenu(row(R.id.triplistview, 0), "Delete");
        assertEquals(Arrays.asList(today + " 1000 1060 60 (no category) Client A"), rows(R.id.triplistview));
    }

    @Test
    public void newTripIsPrefilledAndWrongReadingsAreRefused() {
        startMain();
        addCar("Golf", true);
        addTrip("1000", "1050", "Client A");
        click(R.id.newtripbutton);
        ActivityEditTrip trip = open();
        assertEquals("1050", textOf(R.id.OdoStart));
        assertEquals("the end is the start plus the increment", "1051", textOf(R.id.OdoEnd));
        assertEquals("Distance: 1 km", textOf(R.id.DistanceLabel));
        assertEquals("(no category)", spinnerText(R.id.CategorySpinner));

        type(R.id.OdoEnd, "abc");
        click(R.id.SaveTripButton);
        assertEquals("You must enter a numeric value for both odometer readings", toast());
        type(R.id.OdoEnd, "1040");
        click(R.id.SaveTripButton);
        assertEquals("The start odometer reading cannot be greater than the end reading", toast());
        assertFalse(trip.isFinishing());

        contextMenu(trip.findViewById(R.id.TripComment), "< Client A");
        assertEquals("Client A", textOf(R.id.TripComment));
        type(R.id.OdoEnd, "1080");
        trip.findViewById(R.id.OdoEnd).getOnFocusChangeListener().onFocusChange(trip.findViewById(R.id.OdoEnd), false);
        assertEquals("Distance: 30 km", textOf(R.id.DistanceLabel));
        click(R.id.SaveTripButton);
        back();
        assertEquals(today + " 1050 1080 30 (no category) Client A", rows(R.id.triplistview).get(0));
    }

    private String spinnerText(int id) {
        return ((TextView) ((Spinner) top().findViewById(id)).getSelectedView()).getText().toString();
    }

    @Test
    public void categoriesAreAddedUsedAndDeletedWithRefusals() {
        startMain();
        addCar("Golf", true);
        openCategories();
        addCategory("");
        assertEquals("Cannot add an empty category.", toast());
        addCategory("Business");
        addCategory("Private");
        addCategory("Business");
        assertEquals("Cannot create a duplicate category.", toast());
        addCategory("Holiday");
        assertEquals(Arrays.asList("1 (no category)", "2 Business", "4 Holiday", "3 Private"), rows(R.id.categorylistview));
        touchIcon(row(R.id.categorylistview, 2));
        follow();
        assertEquals("the touched row goes, on the screen it was added on",
                Arrays.asList("1 (no category)", "2 Business", "3 Private"), rows(R.id.categorylistview));

        // Built for Android 4.0 on, the app would crash coming back to a screen with a closed managed cursor.
        top().getApplicationInfo().targetSdkVersion = 14;
        pressBack();
        Spinner categories = top().findViewById(R.id.CategorySpinner);
        assertEquals("the trip screen lists the new categories", 3, categories.getCount());
        categories.setSelection(1);
        click(R.id.SaveTripButton);
        back();
        assertEquals(today + " 0 1 1 Business", rows(R.id.triplistview).get(0));
        ActivityMain main = addTrip("1", "2", "");
        assertEquals("the newest trip's category", "(no category)", main.mDbHelper.getRecentTripCategory());

        openCategories();
        touchIcon(row(R.id.categorylistview, 0));
        assertEquals("The default category and categories that are in use cannot be deleted.", toast());
        ShadowToast.reset();
        touchIcon(row(R.id.categorylistview, 1));
        assertEquals("The default category and categories that are in use cannot be deleted.", toast());
        touchIcon(row(R.id.categorylistview, 2));
        follow();
        assertEquals(Arrays.asList("1 (no category)", "2 Business"), rows(R.id.categorylistview));

        for (int i = 10; i < 40; i++) {
            ((ActivityCategories) top()).mDbHelper.insertCategory("C" + i);
        }
        ((ActivityCategories) top()).restart();
        follow();
        ListView list = touchLastIconAfterScrolling(R.id.categorylistview);
        assertEquals(31, list.getCount());
        assertEquals("a row that came into view on scrolling deletes its own category",
                "33 C38", text(list.getChildAt(list.getChildCount() - 1)).trim());
    }

    @Test
    public void gasPurchasesAreAddedEditedAndDeletedWithTheirUsage() {
        startMain();
        addCar("Golf", true);
        addGas("1000", "40", "50.25");
        addGas("1500", "30", "40");
        assertEquals("l/100km", textOf(R.id.gaslistusageheaderview));
        assertEquals(Arrays.asList(today + " 1500 30 40.00 6.0", today + " 1000 40 50.25 0.0"),
                rows(R.id.gaslistview));

        clickRow(R.id.gaslistview, 0);
        open();
        assertEquals("Edit an existing purchase", textOf(R.id.EditTitle));
        assertEquals("40.0", textOf(R.id.GasCost));
        type(R.id.GasQuantity, "25");
        click(R.id.SaveGasButton);
        back();
        assertEquals(today + " 1500 25 40.00 5.0", rows(R.id.gaslistview).get(0));

        contextMenu(row(R.id.gaslistview, 1), "Delete");
        assertEquals(Arrays.asList(today + " 1500 25 40.00 0.0"), rows(R.id.gaslistview));
    }

    private void deleteCar(int row, String expected) {
        tab(2);
        clickRow(R.id.carlistview, row);
        open();
        click(R.id.DeleteCarButton);
        assertEquals(expected, toast());
        if (!top().isFinishing()) {
            click(R.id.CancelCarButton);
        }
        back();
    }

    @Test
    public void vehicleDeleteIsRefusedWhileItIsActiveOrHasRecords() {
        startMain();
        addCar("Golf", true);
        addCar("Polo", false);
        deleteCar(0, "The active vehicle cannot be deleted");
        addGas("1000", "40", "50");
        deleteCar(0, "A vehicle with gas purchases cannot be deleted");
        addTrip("1000", "1050", "");
        deleteCar(0, "A vehicle with trips cannot be deleted");
        deleteCar(1, "The vehicle was deleted");
        assertEquals(Arrays.asList("Golf"), rows(R.id.carlistview));
    }
}
