/*
 * Starts SelectionActivity with the extras MainFragment.loadOrg would pass, varying only the
 * content JSON, then follows where it leads. Lists are clicked directly. Each route is checked
 * either by the next started activity the shadow records, or by the experience_type argument of
 * the PersonaFragment added in its place. setUp clears preferences and sets org1, so per-org keys
 * such as org1_Associate start empty. It also re-enables ButterKnife's debouncing before every
 * test.
 */
package com.dranotia.mistexperience.selection_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranotia.android.IndoorLocationManager;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.personajson.PersonaJson;
import com.dranotia.mistexperience.organisation.OrganisationActivity;
import com.dranotia.mistexperience.pokemist.PokemistActivity;
import com.dranotia.mistexperience.selection_menu.fragments.ExperienceMenuFragment;
import com.dranotia.mistexperience.selection_menu.fragments.PersonaFragment;
import com.dranotia.mistexperience.uberHelp.UHHomeActivity;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.google.gson.Gson;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The experience menu's routes, through SelectionActivity started with the extras MainFragment.loadOrg gives it. */
@RunWith(RobolectricTestRunner.class)
public class SelectionActivityTest {
    /**
     * HELP_MENU lists the help menu id and PLAIN_MENU does not. Routing below depends on that
     * difference.
     */
    private static final String HELP_MENU = "\"menu\":[{\"id\":\"HomeViewController\"},{\"id\":\"RequestForHelpMist\"}]";
    private static final String PLAIN_MENU = "\"menu\":[{\"id\":\"HomeViewController\"}]";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ButterKnife's click debouncing is static: a click at the end of an earlier test can leave it off.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        // Clearing first matters: later assertions read keys this class writes, such as
        // org1_Customer.
        SharedPrefsUtils.clearSharedPreferenceFile(app);
        SharedPrefsUtils.setCurrentOrgId(app, "org1");
    }

    @Test
    public void menuListsItsItemsAndEachTypeOpensItsScreen() {
        SelectionActivity activity = start("{" + HELP_MENU + ",\"experienceMenu\":{\"EMEnabled\":true,\"items\":["
                + "{\"type\":\"mist-help\",\"title\":\"Find your way\",\"subtitle\":\"Wayfinding\"},"
                + "{\"type\":\"mist-assist\",\"title\":\"Store assist\"},{\"type\":\"pokemist\",\"title\":\"Pokemist\"}]}}");
        ListView menu = activity.findViewById(R.id.list_view);
        // Row 0 is built straight from the adapter with no convertView, so its subtitle can be
        // read without laying out the list.
        assertEquals("Wayfinding", ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.exp_menu_item_subtitle)).getText());
        assertEquals("mist-help", choose(activity, menu, 0));
        back(activity);
        // The list is looked up again after going back, because the earlier reference may no
        // longer be the one on screen.
        assertEquals("mist-assist", choose(activity, activity.findViewById(R.id.list_view), 1));
        back(activity);
        ListView again = activity.findViewById(R.id.list_view);
        // Row 2 is the pokemist item, which starts PokemistActivity instead of adding a persona
        // fragment.
        again.performItemClick(null, 2, 2);
        assertEquals(PokemistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.back_btn).performClick();
        // The back button finishes the activity itself.
        assertTrue(activity.isFinishing());

        SelectionActivity noHelpId = start("{" + PLAIN_MENU + ",\"experienceMenu\":{\"EMEnabled\":true,\"items\":["
                + "{\"type\":\"mist-help\",\"title\":\"Find your way\"},{\"type\":\"pokemist\",\"title\":\"Pokemist\"}]}}");
        ((ListView) noHelpId.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // Without the help id in the menu, the mist-help item skips persona selection and starts
        // OrganisationActivity directly.
        assertEquals(OrganisationActivity.class.getName(), shadowOf(noHelpId).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingAPersonaKeepsItsUuidAndOpensTheExperience() {
        // The UUID is stored under the org-prefixed persona key, which the Associate choice must
        // adopt as the device's UUID.
        SharedPrefsUtils.writeString(app, "org1_Associate", "uuid-associate");
        SelectionActivity activity = start("{" + HELP_MENU + "}");
        ListView personas = activity.findViewById(R.id.list_view);
        // Personas are listed in persona_json order, so row 1 is Associate.
        assertEquals("Associate", ((TextView) personas.getAdapter().getView(1, null, personas)).getText());
        personas.performItemClick(null, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrganisationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("mist-help", next.getStringExtra("experience_type"));
        // The invitation secret passed in is forwarded unchanged to OrganisationActivity.
        assertEquals("PDEMO-INVITE-90F09B7F", next.getStringExtra("invitation_secret"));
        assertTrue(SharedPrefsUtils.isAssociate(app));
        assertEquals("uuid-associate", IndoorLocationManager.getMistUUID(app));

        // With uberHelp set, choosing Customer opens UHHomeActivity. It also writes a UUID under
        // org1_Customer, which setUp had cleared.
        SelectionActivity assist = start("{\"uberHelp\":true," + PLAIN_MENU + "}");
        ListView assistPersonas = assist.findViewById(R.id.list_view);
        assistPersonas.performItemClick(null, 0, 0);
        assertEquals(UHHomeActivity.class.getName(), shadowOf(assist).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SharedPrefsUtils.readString(app, "org1_Customer").isEmpty());
    }

    @Test
    public void withoutAMenuTheDefaultExperienceAndHelpIdsRoute() {
        // With no experience menu and no help id, the activity goes straight to
        // OrganisationActivity and finishes.
        SelectionActivity org = start("{" + PLAIN_MENU + "}");
        assertEquals(OrganisationActivity.class.getName(), shadowOf(org).getNextStartedActivity().getComponent().getClassName());
        assertTrue(org.isFinishing());
        assertEquals("mist-help", persona(start("{" + HELP_MENU + "}")));
        // defaultExperience picks the experience when the menu has no items. uberHelp alone also
        // leads to mist-assist.
        assertEquals("mist-assist", persona(start("{" + PLAIN_MENU + ",\"experienceMenu\":{\"defaultExperience\":\"mist-assist\"}}")));
        assertEquals("mist-assist", persona(start("{\"uberHelp\":true," + PLAIN_MENU + "}")));
    }

    /** Starts SelectionActivity with the extras MainFragment.loadOrg puts, the given content JSON among them. */
    private SelectionActivity start(String contentJson) {
        Gson gson = new Gson();
        // The content and persona extras are Gson-parsed models, so malformed JSON fails here
        // before the activity starts.
        Intent intent = new Intent(app, SelectionActivity.class)
                .putExtra("env", "P")
                .putExtra("invitation_secret", "PDEMO-INVITE-90F09B7F")
                .putExtra("invitation_name", "Demo Store")
                .putExtra("content_json", gson.fromJson(contentJson, ContentJson.class))
                .putExtra("persona_json", gson.fromJson("{\"version\":\"1\",\"personas\":[\"Customer\",\"Associate\"]}", PersonaJson.class));
        SelectionActivity activity = Robolectric.buildActivity(SelectionActivity.class, intent).setup().get();
        // Idles the main looper so fragment transactions and redirects made during setup have run
        // before the caller inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the menu row and returns the experience type of the persona selection it opens. */
    private String choose(SelectionActivity activity, ListView menu, int row) {
        // The row index is passed as both position and id.
        menu.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return persona(activity);
    }

    private static void back(SelectionActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String persona(SelectionActivity activity) {
        // Throws if no PersonaFragment was added, which is how a wrong route fails these tests.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PersonaFragment.TAG);
        return fragment.getArguments().getString("experience_type");
    }
}
