/*
 * Holds skin settings as public mutable fields with their defaults set at declaration; there are
 * no methods or constructors, so code reads and writes the fields directly and nothing checks a
 * value's range or format. Every String field starts from a literal, so a fresh instance has no
 * null text until a caller stores one.
 */
package tiger;

//This struct contains the copy of all parameters of the skin
public class SkinModel {

	public boolean addAltTags = false;
	/**
	 * Option fields like this one hold a keyword as free text, so a misspelled value is stored
	 * without complaint.
	 */
	public String afterLast = "nextfolder";
	public boolean autohideControls = true;
	public String backgroundAudio = "";
	public boolean backgroundAudioAutoPlay = false;
	public boolean backgroundAudioLoop = true;
	public boolean backgroundAudioRetainPosition = true;
	public boolean backgroundAudioSlideshowControl = false;
	/**
	 * Colour defaults are text with a leading '#', and their lengths differ: this one has eight
	 * hex digits while linkColor, buttonColor and hoverColor have six, so code that reads colour
	 * fields sees both forms.
	 */
	public String backgroundColor = "#ff222222";
	public String backgroundImageName = "";
	public String backgroundPattern = "";
	public String backgroundPos = "center center";
	public String backgroundRepeat = "stretch";
	public String bodyHook = "";
	public boolean bodyTopFitWidth = true;
	public String bodyTopHook = "";
	public boolean bodyTopTopLevelOnly = false;
	public String boxBackgroundColor = "#66444444";
	public boolean boxDropShadow = true;
	public String boxPadding = "medium";
	public String buttonColor = "#0099cc";
	public boolean buttonLabelsVisible = true;
	public String captionPlacement = "below";
	public boolean clickBesideForIndex = true;
	public boolean clickForNext = true;
	public int cookiePolicyStay = 8;
	public String cookiePolicyUrl = "";
	public boolean copyFolderThumbs = false;
	public int cornerRadius = 0;
	public String cssHook = "";
	public String customLink = "";
	public String customLinkText = "";
	public String customSectionHook = "";
	public boolean customSectionTopLevelOnly = true;
	public boolean debugMode = false;
	public String debugVars = "";
	public String disqusAppId = "";
	public boolean disqusCommenting = false;
	public boolean dontStretchBehind = true;
	public boolean downloadNonImages = false;
	public boolean enableKeyboard = true;
	public boolean enableMouseWheel = true;
	public String externalLinks = "";
	public String extraSizes = "";
	public String facebookAppId = "";
	public boolean facebookCommenting = false;
	public int facebookCommentingPosts = 3;
	public boolean facebookFaces = true;
	public boolean facebookHeader = false;
	public String facebookLabel = "Facebook";
	public boolean facebookLike = false;
	public String facebookPageId = "";
	public String feedbackEmail = "";
	public String fitImages = "both";
	public int fitPadding = 15;
	public boolean fixedShapeThumbs = true;
	public boolean focusCurrentThumb = true;
	public String folderCaptionPlacement = "below";
	/**
	 * Template defaults are HTML fragments with ${name} placeholders left as literal text here;
	 * the backslash-n is a real line break inside the string and the escaped quotes keep the class
	 * attribute quoted.
	 */
	public String folderCaptionTemplate = "<h3>${title}</h3>\n<div class=\"comment\">${commentShort}</div>";
	public int folderCols = 3;
	public String folderDateSource = "cameraDateRange";
	/**
	 * Three separate heights, folderImageHeight 240, folderImageHeightPages 80 and
	 * folderImageHeightSubAlbums 240, are independent fields, so changing one leaves the others as
	 * they were.
	 */
	public int folderImageHeight = 240;
	public int folderImageHeightPages = 80;
	public int folderImageHeightSubAlbums = 240;
	/**
	 * Size is stored as one string of two numbers joined by 'x', not as two ints, so a reader
	 * splitting it at the 'x' gets 600 and 420.
	 */
	public String folderThumbSize = "600x420";
	public String folderTitlePosition = "bottom";
	public boolean folderTitleSameAsHeadline = true;
	public String fontFamily = "\"Helvetica Neue\", Helvetica, Arial, sans-serif";
	public String footer = "";
	public boolean footerFitWidth = true;
	public boolean footerTopLevelOnly = false;
	public String fotomotoID = "";
	/**
	 * Several choice fields, such as this one, searchNewSource, tagCloudSource and zipImages, use
	 * the word none as their default rather than an empty string.
	 */
	public String googleAnalytics = "none";
	public String googleApiKey = "";
	public String googleBadgeId = "";
	public boolean googlePlus = false;
	public String googleSiteID = "";
	public String headHook = "";
	public String header = "";
	public boolean headerTopLevelOnly = true;
	public String headlineFont = "Oswald";
	/**
	 * Declared as double, so sizes like 2.4 keep their fraction; the int fields such as
	 * folderImageHeight hold whole numbers only.
	 */
	public double headlineSize = 2.4;
	public String heroColor = "#ff666666";
	public boolean heroFullWidth = true;
	public String heroPattern = "";
	public String heroType = "folderImage";
	public boolean hideFitToggle = false;;
	public boolean hidePagesIfTopnav = true;;
	public boolean hideStartStop = false;;
	public String hoverColor = "#ffffff";
	public String imageCaptionTemplate = "<h5>${fileLabel}</h5><div class=\"comment\">${comment}</div>";
	public int imgCornerRadius = 0;
	public String imgHook = "";
	public String imgHookBtn = "";
	public String imgHookFn = "";
	public int imgHookWidth = 600;
	public boolean infoPanelVisible = true;
	public String jsHook = "";
	public String lightboxBackgroundColor = "#ff222222";
	public String lightboxBorderColor = "#ffeeeeee";
	public int lightboxBorderWidth = 0;
	public boolean lightboxDropShadow = false;
	public String linkColor = "#eeeeee";
	public boolean linkNeighboringFolders = true;
	public String logoName = "";
	public boolean mapAll = true;
	public String mapType = "hybrid";
	public int mapZoom = 15;
	public boolean markFilesNew = false;
	/**
	 * Kept as text with its unit attached, so 67.5em is not usable as a number without stripping
	 * the em suffix.
	 */
	public String maxPageWidth = "67.5em";
	public String modalWindowsTheme = "auto";
	public boolean neighboringFolderBgImage = true;
	public boolean neverScaleUp = false;
	public int newDaysCount = 0;
	public String newDaysRef = "dateTaken";
	public int pageCols = 3;
	/**
	 * Each line of this default is one entry and '|' separates alternative names within it; there
	 * are 33 lines, the last without a trailing newline, e.g. Model|camera yields the names Model
	 * and camera. Names hold spaces, dots and slashes (Country/Primary Location, Xmp.Title), so
	 * only newline and '|' act as separators.
	 */
	public String photoDataTemplate = "photographer|artist|Artist|Owner|Copyright|Iptc.By-line|Iptc.Copyright Notice\n" +
			"Creator\n" +
			"Xmp.Title\n" +
			"objectName\n" +
			"Xmp.Subject\n" +
			"Xmp.Description\n" +
			"keywords\n" +
			"Xmp.Format\n" +
			"Xmp.Rights\n" +
			"Xmp.Identifier\n" +
			"Xmp.Label\n" +
			"Country|Country/Primary Location|Country/Primary Location Name\n" +
			"Province/State\n" +
			"City\n" +
			"Sub-location\n" +
			"originalDate|Date/Time Original|Date/Time|CreateDate|ModifyDate\n" +
			"Make\n" +
			"Model|camera\n" + 
			"lens|Lens|Lens Model|Canon makernote.Lens Model|Xmp.Lens-Information|xmp.aux:Lens|Lens Specification\n" +
			"focalLength35mm|focusDistance|Focal Length|Focallength\n" +
			"SubjectDistance\n" +
			"meteringMode|Metering Mode\n" +
			"isoEquivalent|ISO Speed Ratings\n" +
			"exposureTime|Exposure Time|Shutter Speed Value|ShutterSpeedValue\n" +
			"Aperture Value|aperture|F-Number|FNumber|Aperturevalue\n" +
			"Exposure Bias Value\n" +
			"Exposure Program|Exposureprogram|Exposure Mode\n" +
			"Xmp.SceneType\n" +
			"White Balance|WhiteBalance\n" +
			"Xmp.ColorSpace\n" +
			"Xmp.LightSource\n" +
			"flash|Flash\n" +
			"resolution";
	public boolean pinItButton = false;
	public boolean preFormat = true;;
	public boolean pregenerateContent = false;
	public boolean printImageButton = false;
	public boolean rightClickProtect = false;
	public boolean scrollToTopButton = true;;
	/**
	 * Comma-separated field names with no spaces; five by default, and tagCloudFields below reuses
	 * two of them, creator and keywords.
	 */
	public String searchFields = "title,comment,name,creator,keywords";
	public String searchNewDays = "";
	public String searchNewLabel = "New images";
	public String searchNewReference = "dateTaken";
	public boolean searchNewSinceLastVisit = false;
	public String searchNewSource = "none";
	public boolean searchVisibleByDefault = false;
	/**
	 * The ten section names are joined by tab characters, and the last piece ends without a tab,
	 * so splitting on tab gives exactly ten entries, starting with pages and ending with comments.
	 */
	public String sectionsOrder = 
			"pages\tfolders\tmap\tshoppingCart\timages\t" +
			"tags\tnewImages\tcustomContent\t" +
			"neighboringFolders\tcomments";
	public boolean shareDelicious = false;
	public boolean shareDigg = false;
	public boolean shareEmail = true;;
	public boolean shareFacebook = true;;
	public boolean shareGplus = false;
	public boolean shareLinkedIn = false;
	public boolean sharePinterest = false;
	public boolean shareReddit = false;
	public boolean shareStumbleupon = false;
	public boolean shareTumblr = false;
	public boolean shareTwitter = true;;
	public String shopCoupons = "";
	public String shopCurrency = "EUR";
	public String shopDiscountMinAmount = "";
	public String shopDiscountMinQuantity = "";
	public String shopDiscountRate = "";
	public String shopHandling = "";
	public String shopId = "";
	public String shopInstructions = "";
	public String shopInstructionsBox = "";
	public String shopLabel = "Shopping Cart";
	/**
	 * Nine newline-separated entries, each a label, an '=' and a price text; labels contain
	 * spaces, parentheses and 'x' but no '=', so splitting at '=' is unambiguous, e.g. Poster
	 * (50x70 cm)=6.0+0.8 gives the label and 6.0+0.8. Some prices carry a '+' part and some don't,
	 * so a reader sees both shapes.
	 */
	public String shopOptions = "Print (9x13 cm)=0.2\n" +
			"Print (10x15 cm)=0.3\n" +
			"Print (13x18 cm)=0.4\n" +
			"Print (20x30 cm)=0.8\n" +
			"Poster (50x70 cm)=6.0+0.8\n" +
			"Poster (70x100 cm)=10.0+1.0\n" +
			"Canvas print (34x34 cm)=6.0+1.0\n" +
			"Canvas print (50x50 cm)=10.0+1.4\n" +
			"Download original=20.0";
	public String shopQuantityCap = "";
	public boolean shopSameWindowCheckout = false;
	public String shopSuccessUrl = "";
	public String shopTax = "";
	public boolean showBottomNavigation = false;;
	public boolean showBreadcrumbPath = false;;
	public boolean showCookiePolicy = false;;
	public boolean showFolderImageCount = true;;
	public boolean showHelp = false;;
	public boolean showImageCount = true;;
	public boolean showImageNumbers = false;;
	public boolean showMap = false;;
	public boolean showMapSection = true;;
	public boolean showModifiedDate = true;;
	public boolean showPageExcerpt = true;;
	public boolean showPhotoData = true;;
	public boolean showPhotoDataLabel = true;;
	public boolean showRegions = true;;
	public boolean showShop = false;;
	public boolean showStartSlideshow = true;;
	public boolean showTopNavigation = false;;
	public boolean slideshowAuto = false;;
	/**
	 * A double, so a delay such as 4 may also be set to a fractional value like 2.5.
	 */
	public double slideshowDelay = 4;
	public boolean supportDoubleclick = false;
	public String tagCloudFields = "creator,keywords";
	public boolean tagCloudFontVaries = true;;
	public String tagCloudLabel = "Labels";
	public boolean tagCloudSearch = true;;
	public String tagCloudSort = "name";
	public String tagCloudSource = "none";
	public String textColor = "#cccccc";
	public String thumbCaptionTemplate = "<h6>${fileTitle}</h6>\n<div class=\"comment\">${commentShort}</div>";
	public int thumbCols = 5;
	public boolean thumbnailsVisible = false;
	public String thumbsHook = "";
	public int thumbstripHeight = 80;
	public String titleCaptionTemplate = "<h1>${title} <span class=\"date\">${folderModDate}</span></h1>\n<div class=\"description\">${description}</div>";
	public boolean topNavigationExcludeFolders = false;
	public boolean topNavigationIncludeFolders = true;;
	public boolean topNavigationIncludePages = true;;
	public boolean topNavigationIncludeWebLocations = false;
	public String topmenuColor = "#cc222222";
	public int transitionSpeed = 600;
	public String transitionType = "crossFadeAndSlide";
	public boolean tumblrButton = false;
	public boolean twitterTweet = false;
	public String uploadPath = "";
	public boolean useExpiry = false;;
	public boolean useFacebookBox = false;;
	public boolean useFavicon = true;;
	public boolean useFullScreen = false;;
	public boolean useGoogleBox = false;;
	public boolean useMostphotos = false;;
	public boolean useMsServer = false;;
	public boolean useSearch = true;;
	public boolean useThumbnailStrip = true;;
	public boolean videoAutoPlay = false;;
	public String zipImages = "none";
	/**
	 * A double defaulting to 1; like the other numeric fields it has no bounds check, so zero or
	 * negative values are stored as given.
	 */
	public double zoom = 1;
	
}
