/*
 * The files of the "100 kill" rhythm stages. RhythmStage.loadAssetStep loads one id of
 * stageLayers[stage] per call and picks what to build by the id: 0-8 note tracks (three per stage),
 * 9-11 background sheets, 12 hero sheet, 13 lane sheet, 14-16 note icons, 17 HUD sheet, 18 key
 * sheet, 19 gauge sheet (its image is id 28), 20/23/24 background images, 21 ground tile, 22 sky
 * tile, 32 title, 33 subtitle, 34 cheer sheet, 35 target sheet. Ids 25-27 are the music of each
 * stage, played by path (RhythmStage.trackSoundIds); 29-31 are not used.
 */
package unnamed;

final class ResourcePaths {
	static final String[] resourcePaths = {
		"/100kill/n0.bin", "/100kill/n1.bin", "/100kill/n2.bin",
		"/100kill/n3.bin", "/100kill/n4.bin", "/100kill/n5.bin",
		"/100kill/n6.bin", "/100kill/n7.bin", "/100kill/n8.bin",
		"/100kill/bg0.dat", "/100kill/bg1.dat", "/100kill/bg2.dat",
		"/100kill/hero.dat", "/100kill/lane.dat",
		"/100kill/icon0.png", "/100kill/icon1.png", "/100kill/icon2.png",
		"/100kill/hud.dat", "/100kill/keys.dat", "/100kill/gauge.dat",
		"/100kill/bg0.png", "/100kill/ground.png", "/100kill/sky.png",
		"/100kill/bg1.png", "/100kill/bg2.png",
		"/100kill/m0.mid", "/100kill/m1.mid", "/100kill/m2.mid",
		"/100kill/gauge.png", null, null, null,
		"/100kill/title.png", "/100kill/subtitle.png", "/100kill/cheer.dat", "/100kill/target.dat"
	};

	static final int[][] stageLayers = {
		{ 0, 1, 2, 9, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 32, 33, 34, 35 },
		{ 3, 4, 5, 10, 12, 13, 14, 15, 16, 17, 18, 19, 23, 32, 33, 34, 35 },
		{ 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 24, 32, 33, 34, 35 }
	};
}
