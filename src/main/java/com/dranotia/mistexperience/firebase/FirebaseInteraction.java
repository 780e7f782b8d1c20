/*
 * Callback contract whose four methods hand an implementer PersonaModel data: one list, two lists,
 * a requester and helper, or one requester.
 */
package com.dranotia.mistexperience.firebase;

import com.dranotia.mistexperience.model.PersonaModel;

import java.util.ArrayList;

public interface FirebaseInteraction {
    void onCustomerArrival(ArrayList<PersonaModel> clientInDatabase);

    void onHelpRequest(ArrayList<PersonaModel> helpers, ArrayList<PersonaModel> personas);

    void onHelpAccepted(PersonaModel requester, PersonaModel helper);

    void onHelpResolved(PersonaModel requester);
}
