/*
 * String constants used across the app: two preference keys and groups of fixed labels for
 * categories, screens, downloaded file types, share targets and pressed buttons. Nothing here
 * computes or holds state.
 */
package pl.telvotec.wellelio.data;

public class Const
{
	/**
	 * Same key string as the private market-name key in DataManager, so both read and write the
	 * same stored preference entry.
	 */
	public static final String SELECTED_MARKET_NAME = "wellelio-selected-market";
	/**
	 * Differs from the key that DataManager uses to decide whether a user is selected, so values
	 * stored under it are not seen there.
	 */
	public static final String SELECTED_USER_ID = "wellelio-selected-id";
	
	/**
	 * Categories
	 */
	public static final String GACategoryShare = "share";
	public static final String GACategoryMarket = "market";
	public static final String GACategoryDownload = "download";
	public static final String GACategoryUser = "user";
	
	/**
	 * Screens
	 */
	public static final String GAScreenMap = "Locate Wholesales screen";
	public static final String GAScreenSDB = "SmartDesign Browser screen";
	public static final String GAScreenSD = "SmartDesign screen";
	public static final String GAScreenAd = "Advertising Element screen";
	public static final String GAScreenCalculator = "Calculator screen";
	public static final String GAScreenBaM = "Brochures and Manuals screen";
	public static final String GAScreenInspiration = "Inspiration screen";
	
	/**
	 * Download: file type.
	 */
	public static final String GADownloadRO = "Resources Offline";
	public static final String GADownloadPDF = "PDF";
	
	/**
	 * Share
	 */
	public static final String GAShareCalculator = "Calculator";
	public static final String GAShareRoute = "Route";
	public static final String GAShareEmail = "Email";
	public static final String GAShareWWW = "Website";
	public static final String GAShareSD = "SmartDesign";
	public static final String GAShareTel = "Phone";
	public static final String GAShareFax = "Fax";
	
	/**
	 * Buttons pressed
	 */
	public static final String GAButtonCalculator = "Calculator Button";
	public static final String GAButtonSD = "SmartDesign Button";
	public static final String GAButtonSDB = "SmartDesign Browser Button";
	public static final String GAButtonAd = "Advertising Element Button";
	public static final String GAButtonBaM = "Brochures and Manuals Button";
	public static final String GAButtonInspiration = "Inspiration Button";
	public static final String GAButtonMap = "Locate Wholesales Button";
}
