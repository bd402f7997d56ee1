package melvotra.scene3d.geom;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.util.TeciProps;

/** Material colours, textures and UV sets by channel; copy, compare, save and load. */
class MaterialsTest {

	private static File png(Path dir, String name, Color c) throws Exception {
		BufferedImage bi = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 4; ++x)
			for (int y = 0; y < 2; ++y)
				bi.setRGB(x, y, c.getRGB());
		File f = dir.resolve(name).toFile();
		ImageIO.write(bi, "png", f);
		return f;
	}

	@Test
	void texturesByChannelCompareSaveAndLoad(@TempDir Path dir, @TempDir Path saveDir) throws Exception {
		String path = png(dir, "red.png", Color.RED).getPath();
		IImage img = ImageManager.getImage(path, ImageManager.OPT_CACHE | ImageManager.OPT_MUST_EXIST, 0);
		assertEquals(4, img.getWidth());
		assertSame(img, ImageManager.getImage(path, ImageManager.OPT_CACHE, 0));
		assertNull(ImageManager.getImage(dir.resolve("none.png").toString(), ImageManager.OPT_MUST_EXIST, 0));

		MatAttrs mat = new MatAttrs().applyColor(MatChannel.DIFFUSE, Color.GREEN)
				.applyTexture(MatChannel.DIFFUSE, Texture.repeated(img, "uv1"))
				.applyTexture(MatChannel.BUMP, Texture.repeated(img, "uv2"))
				.applyFade(MatChannel.DIFFUSE, 0.5);
		assertEquals(Color.GREEN, mat.getColor(MatChannel.DIFFUSE));
		assertEquals("uv1", mat.get(IMatAttrs.DIFFUSE_TEXCOORD_SET), "the UV set comes from the texture");
		assertEquals("uv2", mat.getTexCoordSet(MatChannel.BUMP));
		assertEquals(Set.of("uv1", "uv2"), mat.getUVSets());

		// the same image loaded again is another image: equal only once the images are made hashable
		IImage img2 = ImageManager.getImage(path, 0, 0);
		MatAttrs mat2 = new MatAttrs().applyColor(MatChannel.DIFFUSE, Color.GREEN)
				.applyTexture(MatChannel.DIFFUSE, Texture.repeated(img2, "uv1"))
				.applyTexture(MatChannel.BUMP, Texture.repeated(img2, "uv2"))
				.applyFade(MatChannel.DIFFUSE, 0.5);
		assertNotEquals(mat, mat2);
		assertEquals(MatUtil.makeImagesHashable(mat), MatUtil.makeImagesHashable(mat2));

		JSONObject json = mat.toJson(IImage::getFilename);
		MatAttrs back = IMatAttrs.fromJson(json, name -> ImageManager.getImage(name, ImageManager.OPT_CACHE, 0));
		assertEquals(mat, back);

		IMatAttrs saved = mat.saveImagesTo(saveDir.toFile());
		File copy = saveDir.resolve("red.png").toFile();
		assertTrue(copy.exists());
		assertEquals(copy.getAbsolutePath(), saved.getTexture(MatChannel.DIFFUSE).image.getFilename());
	}

	@Test
	void oldFilesAndInvalidValuesAreCorrected() throws Exception {
		// before 1.6 the diffuse alpha held the transparency
		TeciProps props = new TeciProps();
		MatAttrs old = new MatAttrs().applyColor(MatChannel.DIFFUSE, new Color(10, 20, 30, 128));
		old.save(props, i -> null);
		props.remove(IMatAttrs.PROP_XML_VERSION.key);
		IMatAttrs loaded = IMatAttrs.load(props, n -> null);
		assertEquals(new Color(10, 20, 30), loaded.getColor(MatChannel.DIFFUSE));
		assertEquals(new Color(128, 128, 128), loaded.getColor(MatChannel.OPACITY));
		assertEquals(128, loaded.getAlphaFromDiffuseAndOpacity());

		// a value out of its range is clamped when read back
		MatAttrs bad = new MatAttrs().apply(IMatAttrs.BUMP_SCALE, 300.0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(bad);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(256.0, ((MatAttrs) in.readObject()).get(IMatAttrs.BUMP_SCALE));
		}
	}
}
