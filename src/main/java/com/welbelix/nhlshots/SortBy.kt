/*
 * Sort choices for the player list, each with its column label.
 */
package com.welbelix.nhlshots

enum class SortBy(val label: String) { SOG("Shots"), AVG("Avg"), GP("GP"), NAME("Name") }
