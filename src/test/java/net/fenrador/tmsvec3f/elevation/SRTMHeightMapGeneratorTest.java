package net.fenrador.tmsvec3f.elevation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fenrador.tmsvec3f.BoundingBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SRTMHeightMapGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SRTMHeightMapGenerator generator;

	/** Blocks N51W001 and N51E000, either side of Greenwich; a sample is 3 x row + 7 x column, plus base. */
	@Before
	public void writeBlocks() throws IOException {
		writeBlock("N51W001", 0);
		writeBlock("N51E000", 10000);
		// The generator looks blocks up in this folder.
		System.setProperty("srtm.location", folder.getRoot().toURI().toString());
		generator = new SRTMHeightMapGenerator();
	}

	private void writeBlock(String name, int base) throws IOException {
		// 1201 x 1201 samples of two bytes each; a ByteBuffer writes shorts big-endian by default.
		ByteBuffer samples = ByteBuffer.allocate(1201 * 1201 * 2);
		for (int row = 0; row < 1201; row++) {
			for (int column = 0; column < 1201; column++) {
				// The largest sample, 10000 + 3 x 1200 + 7 x 1200 = 22000, fits in a short.
				samples.putShort((short) (base + 3 * row + 7 * column));
			}
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), name + ".hgt.zip")))) {
			zip.putNextEntry(new ZipEntry(name + ".hgt"));
			zip.write(samples.array());
		}
	}

	@Test
	public void heightsInsideOneBlockWestOfGreenwich() {
		// Steps of 0.025 degrees are 30 samples: row 1080 is latitude 51.1, column 120 longitude -0.9.
		float[] heights = generator.getRealHeights(new BoundingBox(51.2, 51.1, -0.9, -0.8), 4);
		assertEquals(16, heights.length);
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				// Rows run north as y grows; four samples 0.025 apart stop at -0.825 and 51.175,
				// short of the box's east and north edges.
				assertEquals(3 * (1080 - 30 * y) + 7 * (120 + 30 * x), heights[y * 4 + x], 0);
			}
		}
	}

	@Test
	public void heightsAcrossThePrimeMeridian() {
		// Longitudes -0.1, -0.05, 0 and 0.05: columns 1080 and 1140 of W001, then 0 and 60 of E000.
		float[] heights = generator.getRealHeights(new BoundingBox(51.2, 51.1, -0.1, 0.1), 4);
		int row = 3 * 1080;
		assertEquals(row + 7 * 1080, heights[0], 0);
		assertEquals(row + 7 * 1140, heights[1], 0);
		// Longitude 0 lies in N51E000 at column 0, whose base is 10000.
		assertEquals(10000 + row, heights[2], 0);
		assertEquals(10000 + row + 7 * 60, heights[3], 0);
	}

	@Test
	public void aBlockThatCannotBeLoadedReadsAsZero() {
		// N52W001 is not in the folder: the last row, at 52.05, reads 0; the first, at 51.9, is still read.
		float[] heights = generator.getRealHeights(new BoundingBox(52.1, 51.9, -0.9, -0.8), 4);
		assertEquals(3 * 120 + 7 * 120, heights[0], 0);
		assertEquals(0, heights[15], 0);
	}
}
