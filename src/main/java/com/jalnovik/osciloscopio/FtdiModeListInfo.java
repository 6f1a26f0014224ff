package com.jalnovik.osciloscopio;

/**
 * TITLES and DIALOGUE are parallel arrays; entry i in one pairs with entry i in the other.
 */
public class FtdiModeListInfo {
	//
	// Table of titles and dialogues for each command
	//
	static String[] TITLES = {
		"Osciloscopio",		
		"Ajustes"
	};
		
	static String[] DIALOGUE = {
		"Osciloscopio",
		"Ajustes",
	};
}
