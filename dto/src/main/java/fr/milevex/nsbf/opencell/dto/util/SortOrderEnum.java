package fr.milevex.nsbf.opencell.dto.util;

/**
 * Enumération utilitaire pour gérer l'ordre de recherche à utiliser dans les
 * queries
 * 
 *
 */
public enum SortOrderEnum {
	/**
	 * Ordre croissant
	 */
	ASC,

	/**
	 * Ordre décroissant
	 */
	DESC;
}
