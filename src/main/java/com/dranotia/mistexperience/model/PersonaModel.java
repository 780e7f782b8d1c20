/*
 * Ties a uuid to a FirebaseModel record. Equality and hashing rest only on the uuid, so two
 * personas with the same uuid but different records count as the same entry in a set or as the
 * same map key.
 */
package com.dranotia.mistexperience.model;

public class PersonaModel {
    private String uuid;
    private FirebaseModel firebaseModel;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public FirebaseModel getFirebaseModel() {
        return firebaseModel;
    }

    public void setFirebaseModel(FirebaseModel firebaseModel) {
        this.firebaseModel = firebaseModel;
    }

    public PersonaModel(String uuid, FirebaseModel firebaseModel) {
        this.uuid = uuid;
        this.firebaseModel = firebaseModel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PersonaModel)) {
            return false;
        } else {
            PersonaModel other = (PersonaModel) obj;
            // A null uuid on this object throws NullPointerException here and in hashCode; a null
            // uuid on the other object only gives false.
            return this.getUuid().equals(other.getUuid());
        }
    }

    @Override
    public int hashCode() {
        return this.getUuid().hashCode();
    }

    @Override
    public String toString() {
        // firebaseModel.toString is called directly, so this throws when the record is null.
        return "PersonaModel{" +
                "uuid='" + uuid + '\'' +
                ", firebaseModel=" + firebaseModel.toString() +
                '}';
    }
}
