/*
 * Declares the material operations: two plain helpers that turn image bytes into the graders' text
 * form and split that text into buffer lines, and two reactive creation calls that run in the
 * given session and complete with the created material or image as a Uni.
 */
package za.co.uweassist.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialCategory;
import za.co.uweassist.client.materials.MaterialImage;

public interface IMaterialsService<J extends IMaterialsService<J>>
{
	/**
	 * The text form of an image that the graders store.
	 */
	String toGraderHex(byte[] imageBytes);

	/**
	 * The grader text split into the lines of the graders' buffer.
	 */
	List<String> getBufferLines(String hex);

	/**
	 * Takes each farm and category both by name and as an object, with the material, and completes
	 * with the stored material.
	 */
	Uni<Material<?>> createMaterial(Mutiny.Session session, String farmName, Farm<?> farm, String categoryName, MaterialCategory category, String materialName, Material<?> material, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Takes the raw image bytes together with the image object and its number, inside the named
	 * farm, category and material.
	 */
	Uni<MaterialImage<?>> createMaterialImage(Mutiny.Session session, String farmName, Farm<?> farm, String categoryName, String materialName, Material<?> material, int imageNumber, MaterialImage<?> image, byte[] imageData,
	                                          ISystems<?, ?> system, UUID... identityToken);
}
