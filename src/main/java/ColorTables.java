/**
 * Frames that SpriteSheet.drawTile hides while GameState.hasBlood is false, one list per sheet:
 * sheets 5, 21, 8 and 48 of pack /2, in that order.
 */
interface ColorTables {
   int[][] tables = {{4, 5}, {4, 5}, {4, 5}, {4, 5}};
}
