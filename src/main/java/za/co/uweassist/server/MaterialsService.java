package za.co.uweassist.server;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialCategory;
import za.co.uweassist.client.materials.MaterialImage;
import za.co.uweassist.server.services.IMaterialsService;

/**
 * Materials are stored in their farm's row and their image bytes as a resource item under the image
 * id. The grader text form of an image is its bytes as upper-case hexadecimal, sent in lines of
 * BUFFER_LINE_LENGTH characters.
 */
@Singleton
public class MaterialsService implements IMaterialsService<MaterialsService>
{
	/**
	 * For example, 100 image bytes give 200 hex characters, sent as lines of 64, 64, 64 and 8.
	 */
	static final int BUFFER_LINE_LENGTH = 64;

	@Override
	public String toGraderHex(byte[] imageBytes)
	{
		// Two characters per byte with no separators; for example, 3 bytes give 6 characters.
		return HexFormat.of()
		                .withUpperCase()
		                .formatHex(imageBytes);
	}

	@Override
	public List<String> getBufferLines(String hex)
	{
		List<String> lines = new ArrayList<>();
		// The last line may be shorter than the others, and empty hex gives an empty list.
		for (int at = 0; at < hex.length(); at += BUFFER_LINE_LENGTH)
		{
			lines.add(hex.substring(at, Math.min(hex.length(), at + BUFFER_LINE_LENGTH)));
		}
		return lines;
	}

	/**
	 * Adds the material to the category and stores the farm.
	 */
	@Override
	public Uni<Material<?>> createMaterial(Mutiny.Session session, String farmName, Farm<?> farm, String categoryName, MaterialCategory category, String materialName, Material<?> material, ISystems<?, ?> system, UUID... identityToken)
	{
		// An existing id is kept, so creating the same material again does not give it a new
		// identity.
		if (material.getId() == null)
		{
			material.setId(UUID.randomUUID());
		}
		material.setCategory(category);
		// Calling this again for a material already in the category does not add a second entry.
		if (!category.getMaterials()
		             .contains(material))
		{
			category.getMaterials()
			        .add(material);
		}
		// The material is stored only as part of the farm's JSON.
		return storeFarm(session, farm).replaceWith(material);
	}

	/**
	 * Stores the image bytes, gives the material its image and stores the farm. A new image takes
	 * the material's id, as the DTO mapping reads one id for both.
	 */
	@Override
	public Uni<MaterialImage<?>> createMaterialImage(Mutiny.Session session, String farmName, Farm<?> farm, String categoryName, String materialName, Material<?> material, int imageNumber, MaterialImage<?> image, byte[] imageData,
	                                                 ISystems<?, ?> system, UUID... identityToken)
	{
		if (image.getId() == null)
		{
			image.setId(material.getId());
		}
		image.setImageNumber(imageNumber);
		image.setFileSize(imageData.length);
		material.setImages(image);
		material.setImageId(image.getId());
		// The bytes are saved first, and the farm row is written only after that save succeeds.
		// The upsert means saving again under the same id replaces the bytes.
		return ResourceItem.save(session, image.getId(), "MaterialImage", imageData)
		                   .chain(() -> storeFarm(session, farm))
		                   .replaceWith(image);
	}

	/**
	 * Rewrites the farm's whole JSON. When the farm has no row, no rows are updated and nothing
	 * fails.
	 */
	static Uni<Integer> storeFarm(Mutiny.Session session, Farm<?> farm)
	{
		return JsonRows.update(session, "update farm set data = :data where id = :id", Map.of("id", farm.getId(), "data", JsonRows.write(farm)));
	}
}
