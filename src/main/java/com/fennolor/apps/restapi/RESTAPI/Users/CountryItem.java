/*
 * Serializable holder of a country's code and name, with a getter for the name.
 */
package com.fennolor.apps.restapi.RESTAPI.Users;

import java.io.Serializable;

public class CountryItem implements Serializable {

    public String getName() {
        return name;
    }

    public String code;
    public String name;


}
