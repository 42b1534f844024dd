/**
 * Screen geometry. The game is drawn for a 240x320 screen; init keeps the 240 wide design and
 * centres it on a wider screen, with side panels beside it, and stretches the heights that
 * follow the screen's bottom edge.
 */
public class Layout
{
    // screen
    public static int width = 240;
    /**
     * Only the fields set in init change. All the others keep their values for a 240x320 screen.
     */
    public static int height = 320;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int centerX = 120;
    public static int centerY = 160;
    public static int contentHeight = 300;
    public static int screenBottom = 300;
    public static int viewBottom = 300;
    public static int screenOffset = 0;
    public static int screenShift = 0;
    public static int contentOffsetX = 0;
    public static int sidePanelMode = 0;
    public static int sidePanelWidth = 0;
    public static int sidePanelHeight = 320;
    public static int scrollExtent = 0;
    public static int scrollOffset = 0;
    public static int skyMode = 0;

    // soft keys and text boxes
    public static int softkeyMargin = 4;
    public static int softkeyTextOffset = 6;
    public static int scrollBarWidth = 6;
    public static int minLineHeight = 10;
    public static int titleHeight = 24;
    public static int menuBoxX = 20;
    public static int menuBoxY = 90;
    public static int menuBoxWidth = 200;
    public static int menuBoxHeight = 160;
    public static int textBoxX = 12;
    public static int textBoxY = 40;
    public static int textBoxWidth = 216;
    public static int textBoxHeight = 230;
    public static int wideBoxWidth = 228;
    public static int textPanelX = 120;
    public static int textPanelY = 20;
    public static int gameBoxX = 20;
    public static int gameBoxY = 60;
    public static int gameBoxWidth = 200;
    public static int gameBoxHeight = 200;
    public static int gamePanelX = 120;
    public static int gamePanelY = 36;

    // menu screens
    public static int boxX = 120;
    public static int boxY = 150;
    public static int barWidth = 160;
    public static int rectX = 10;
    public static int rectY = 30;
    public static int rectW = 220;
    public static int rectH = 250;
    public static int panelX = 0;
    public static int panelBase = 0;
    public static int titleY = 8;
    public static int maxSteps = 8;
    public static int barStep = 4;
    public static int gaugeStep = 24;
    public static int gaugeGap = 2;
    public static int messageOffset = 60;
    public static int hintY = 200;
    public static int cellStartX = 10;
    public static int cellStep = 17;
    public static int cellIconX = 0;
    public static int cellTextX = 8;
    public static int cellTextY = 3;
    public static int rowY = 150;
    public static int errX = 20;
    public static int errY = 50;
    public static int errW = 200;
    public static int errH = 150;
    public static int iconX = 120;
    public static int iconY = 190;

    // 3-D wheel
    public static int wheelCenterX = 120;
    public static int wheelCenterY = 200;
    public static int wheelInnerRadius = 30;
    public static int wheelOuterRadius = 110;
    public static int wheelTilt = 3;
    public static int wheelNearScale = 100;
    public static int wheelFarScale = 70;
    public static int wheelBaseTop = 220;
    public static int wheelBaseHeight = 40;
    public static int faceCenterY = 250;
    public static int zoomedCenterY = 260;
    public static int faceInnerRadius = 20;
    public static int faceOuterRadius = 100;
    public static int faceBackX = 0;
    public static int faceBackY = 150;
    public static int faceBackWidth = 240;
    public static int faceBackHeight = 150;
    public static int pegRadius = 104;
    public static int hotSpriteRadius = 80;
    public static int specialIconRadius = 70;
    public static int markerInnerRadius = 100;
    public static int markerOuterRadius = 114;
    public static int digitRadius = 86;
    public static int digitStep = 9;
    public static int largeDigitRadius = 88;
    public static int largeDigitStep = 8;
    public static int specialDigitRadius = 82;
    public static int specialDigitStep = 9;
    public static int letterRadius = 60;
    public static int tickLength = 12;
    public static int currencyGap = 4;

    // sky, floor and table, below the puzzle board and the status bar
    public static int skyTop = 150;
    public static int skyHeight = 150;
    public static int tableSkyHeight = 150;
    public static int skyGradientTop = 150;
    public static int skyGradientRows = 16;
    public static int gradientHeight = 60;
    public static int floorTop = 210;
    public static int floorHeight = 30;
    public static int shadowTop = 240;
    public static int shadowHeight = 6;

    // puzzle board and status bar
    public static int boardTop = 40;
    public static int boardLeft = 8;
    public static int boardFrameY = 30;
    public static int tileWidth = 16;
    public static int tileHeight = 20;
    public static int letterOffsetY = 4;
    public static int statusBarY = 130;
    public static int statusTextY = 6;

    // letter choice
    public static int letterGridX = 12;
    public static int letterStartX = 12;
    public static int letterSpacing = 17;
    public static int letterRowTopY = 236;
    public static int letterRowBottomY = 260;
    public static int letterRow1Y = 236;
    public static int letterRow2Y = 260;
    public static int slotLeft = 12;
    public static int slotSpacing = 17;
    public static int topRowY = 236;
    public static int bottomRowY = 260;
    public static int indicatorY = 210;
    public static int indicatorOffset = 12;
    public static int indicatorLetterOffsetY = 4;
    public static int slotIconY = 220;

    // messages and panels
    public static int messageHeight = 60;
    public static int tick = 60;
    public static int messageY = 250;
    public static int messageLine1Y = 244;
    public static int messageLine2Y = 260;
    public static int messageSingleLineY = 252;
    public static int maxSingleLineWidth = 200;
    public static int subtitleY = 40;
    public static int bodyTextY = 140;
    public static int bodyTextNextY = 156;
    public static int panelY = 300;
    public static int panelHeight = 70;
    public static int panelSpriteOffset = -70;
    public static int clipTop = 0;
    public static int barTop = 280;
    public static int barHeight = 20;
    public static int barHalfWidth = 50;
    public static int backdropBaseY = 0;
    public static int backdropHeight = 40;
    public static int headerTop = 8;
    public static int headerBarX = 170;
    public static int headerBarOffset = 6;
    public static int headerLabelX = 10;
    public static int headerLabelOffset = 2;
    public static int controlsY = 250;
    public static int idleSpriteY = 200;
    public static int pointerY = 60;
    public static int amountY = 280;
    public static int amountTextY = 150;
    public static int fundsX = 200;
    public static int fundsTop = 50;
    public static int fundsRowHeight = 20;
    public static int chipY = 230;
    public static int scoreChipX = 20;
    public static int dialY = 230;
    public static int bottomMargin = 20;
    public static int leftClipX = 0;
    public static int leftClipY = 240;
    public static int leftClipWidth = 120;
    public static int leftClipHeight = 60;
    public static int rightClipX = 120;
    public static int rightClipY = 240;
    public static int rightClipWidth = 120;
    public static int rightClipHeight = 60;
    public static int burstLeft = 20;
    public static int burstTop = 40;
    public static int burstWidth = 200;
    public static int burstHeight = 150;

    // intro ring
    public static int ringCenterX = 120;
    public static int ringCenterY = 150;
    public static int ringInnerRadius = 40;
    public static int ringOuterRadius = 100;
    public static int segmentAngleOffset = 1;
    /**
     * Colours are 0xRRGGBB.
     */
    public static int segmentFillColor = 0x2050c0;
    public static int segmentEdgeColor = 0xa0c0ff;

    // corners (x, y) of the prize panel: top left, top right, bottom right, bottom left
    public static int panelRaised[][] = {
        {40, 120}, {200, 120}, {200, 200}, {40, 200}
    };
    public static int panelResting[][] = {
        {20, 150}, {220, 150}, {220, 260}, {20, 260}
    };
    // the lower edge folds up to the upper edge
    public static int panelFolded[][] = {
        {30, 160}, {210, 160}, {40, 120}, {200, 120}
    };
    // x, y of the four buttons; loadDataStage sets the y values
    public static int buttonPositions[][] = {
        {60, 0}, {180, 0}, {60, 0}, {180, 0}
    };

    public static void init(int w, int h)
    {
        // heights follow the screen; the 240 wide design is centred with side panels beside it
        int extra = h - height;
        width = w;
        height = h;
        screenWidth = w;
        screenHeight = h;
        // These are the screen's centre, not the design's. For w 320, centerX is 160, which is 40
        // + 120.
        centerX = w >> 1;
        centerY = h >> 1;
        contentHeight += extra;
        screenBottom += extra;
        viewBottom += extra;
        sidePanelHeight = h;
        // Example: w 320 gives an offset of 40 and a 40 wide panel on each side. At 240 or
        // narrower the offset is 0 and there are no panels.
        contentOffsetX = w > 240 ? (w - 240) >> 1 : 0;
        sidePanelWidth = contentOffsetX;
        sidePanelMode = contentOffsetX > 0 ? 1 : 0;
        screenShift = contentOffsetX;
        // The negative of the shift, for moving drawing back by the same amount.
        screenOffset = -contentOffsetX;
    }
}
