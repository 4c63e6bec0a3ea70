/*
 * Empty class with no fields or methods, holding no database logic.
 */
package com.meldelia.bharatiya_janata_party_election_tool.database;

public class ErpUpdatesDataSource {

}
