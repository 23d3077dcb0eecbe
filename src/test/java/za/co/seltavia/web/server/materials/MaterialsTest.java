/*
 * Tests the material handlers end to end through TestBus. Requests go in as UWEServerMessage
 * objects or raw JSON, and each test checks the reply and then the messages sent to other queues,
 * the lines written for COM ports, or the farm as stored afterwards. A shared farm on ports 200
 * and 201, with material 1 and its stored image bytes, is built once in storeFarm and read by
 * several tests. Tests that change data build their own farm with a distinct port base, so their
 * port lines and messages do not mix. Helpers build messages, material selections and stored
 * materials; TestData.stored is given a condition the stored farm should meet.
 */
package za.co.seltavia.web.server.materials;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.client.IGuiceContext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import za.co.seltavia.web.server.TestBus;
import za.co.seltavia.web.server.TestData;
import za.co.uweassist.client.farms.Block;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialImage;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.constants.actions.FarmAction;
import za.co.uweassist.constants.actions.FarmIdentifiableAction;
import za.co.uweassist.constants.actions.UWEServerMessage;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.messaging.client.responses.GetFileInformationAcknowledge;
import za.co.uweassist.server.ResourceItem;
import za.co.uweassist.server.services.IFarmService;
import za.co.uweassist.web.dto.MaterialDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaterialsTest
{
	/**
	 * Parses the JSON strings sent to queues, for the tests that read task groups and the
	 * materials list.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Shared farm built in storeFarm and read by several tests without being stored again.
	 */
	private static Farm<?> farm;
	/**
	 * Material 1 of the shared farm, whose image id is set to its image's own id.
	 */
	private static Material<?> one;
	/**
	 * PNG bytes of a red 40×30 image, stored for material 1 and reused by material() for every
	 * material it makes.
	 */
	private static byte[] bytes;

	/**
	 * A farm on COM 200/201 whose servers both have properties, and material 1 with stored bytes.
	 */
	@BeforeAll
	static void storeFarm()
	{
		TestBus.start();
		// Port base 200: the assertions below expect server 1's graders on COM200 and grader 3 of
		// server 2 on COM201.
		farm = TestData.farm(false, 200);
		// Gives server 2 connection properties, so its jobs on COM201 do not take the defaults
		// that aGraderOnAServerWithoutConnectionPropertiesGetsTheDefaults expects.
		TestData.shed(farm)
		        .getServer(2)
		        .setProperties(new UWEGraderConnectionProperties<>().configureForLora2());
		one = farm.getAllMaterials()
		          .get(0);
		// Links the material to its image record; the same id keys the resource_item row inserted
		// below.
		one.setImageId(one.getImages()
		                  .getId());
		// Decodes the Base64 PNG back to raw bytes, whose length becomes the image's recorded file
		// size.
		bytes = Base64.getDecoder()
		              .decode(image(Color.RED));
		one.getImages()
		   .setFileSize(bytes.length);
		TestData.store(farm);
		// The image bytes go in as a MaterialImage resource item under the image id, after the
		// farm itself is stored.
		TestData.insert("insert into resource_item (id, type, data) values (:id, 'MaterialImage', :data)", Map.of("id", one.getImageId(), "data", bytes));
	}

	/**
	 * Returns a Base64 PNG of a solid 40×30 rectangle in the color. The same color gives the same
	 * string, which the duplicate create in
	 * createsArrivingTogetherAreStoredOneAfterTheOtherWithTheirOwnNumbers relies on.
	 */
	static String image(Color color)
	{
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, 40, 30);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(image, "png", out);
		}
		catch (Exception e)
		{
			// Rethrown unchecked so image() can be called inside lambdas and setup without a
			// throws clause.
			throw new IllegalStateException(e);
		}
		return Base64.getEncoder()
		             .encodeToString(out.toByteArray());
	}

	/**
	 * Builds a server message for the farm id and fills its data from alternating key and value
	 * arguments: ("fileName", "red.png", "data", x) gives two entries. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key, and a key that is not a String throws
	 * ClassCastException.
	 */
	static UWEServerMessage message(UUID farmId, Object... data)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(farmId);
		// The packshed always comes from the shared farm, even when farmId names another farm; the
		// Farm overload and some tests replace it.
		message.setPackshedId(TestData.shed(farm)
		                              .getId());
		for (int i = 0; i < data.length; i += 2)
		{
			message.getData()
			       .put((String) data[i], data[i + 1]);
		}
		return message;
	}

	/**
	 * Uses the given farm's own packshed in place of the shared farm's, for tests that build their
	 * own farm.
	 */
	static UWEServerMessage message(Farm<?> own, Object... data)
	{
		UWEServerMessage message = message(own.getId(), data);
		message.setPackshedId(TestData.shed(own)
		                              .getId());
		return message;
	}

	/**
	 * Wraps each id's toString in a MaterialDTO, keeping order and duplicates; with no ids it
	 * gives an empty array.
	 */
	static MaterialDTO[] selected(Object... ids)
	{
		return Arrays.stream(ids)
		             .map(id -> {
			             MaterialDTO dto = new MaterialDTO();
			             dto.setId(id.toString());
			             return dto;
		             })
		             .toArray(MaterialDTO[]::new);
	}

	/**
	 * The command and grader of each line the COM-port stand-in wrote for the group on the port.
	 */
	static List<String> commands(int port, String group)
	{
		// Keeps what follows "] " and reduces it to the command with the grader number appended:
		// "VerifyFileInformation server=1 grader=2 fileNumber=1" becomes "VerifyFileInformation2",
		// while "Pause10Seconds server=1" stays "Pause10Seconds" because the grader group is
		// optional and $3 is then empty. A line without "server=" keeps its whole text.
		return TestBus.portLines("COM" + port + " [" + group + "] ")
		              .stream()
		              .map(line -> line.substring(line.indexOf("] ") + 2)
		                               .replaceAll("^(\\w+) server=\\d+( grader=(\\d+))?.*", "$1$3"))
		              .toList();
	}

	/**
	 * Collects the FarmUpdate messages with the action whose server message names the farm; the
	 * count shows how many changes a request produced.
	 */
	static List<FarmIdentifiableAction<?>> farmUpdates(UUID farmId, FarmAction action)
	{
		List<FarmIdentifiableAction<?>> found = new ArrayList<>();
		TestBus.sent("FarmUpdate", FarmIdentifiableAction.class, a -> a.getFarmAction() == action && farmId.equals(a.getServerMessage()
		                                                                                                            .getFarmId()))
		       .forEach(found::add);
		return found;
	}

	@Test
	void createsArrivingTogetherAreStoredOneAfterTheOtherWithTheirOwnNumbers() throws Exception
	{
		// Port base 250 keeps this farm's port lines apart from the other tests'.
		Farm<?> target = TestData.store(TestData.farm(false, 250));
		UWEServerMessage redImage = message(target.getId(), "fileName", "red.png", "data", image(Color.RED));
		UWEServerMessage blueImage = message(target.getId(), "fileName", "blue.png", "data", image(Color.BLUE));
		// Both creates for the same farm run at once on the common pool, to test that they still
		// get distinct numbers.
		CompletableFuture<?> red = CompletableFuture.supplyAsync(() -> TestBus.request("CreateMaterial", redImage));
		CompletableFuture<?> blue = CompletableFuture.supplyAsync(() -> TestBus.request("CreateMaterial", blueImage));
		// get() waits for each request and rethrows its failure wrapped in ExecutionException.
		assertEquals("success", red.get());
		assertEquals("success", blue.get());
		// The same picture again is a duplicate and adds nothing.
		assertEquals("success", TestBus.request("CreateMaterial", message(target.getId(), "fileName", "again.png", "data", image(Color.RED))));

		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		Farm<?> stored = TestData.inTransaction(session -> farms.getFarm(session, target.getId(), null));
		// The farm from TestData holds material 1; leaving out image number 1 keeps only the
		// created materials.
		List<Material> created = stored.getAllMaterials()
		                               .stream()
		                               .filter(m -> m.getImages()
		                                             .getImageNumber() != 1)
		                               .toList();
		// Two, not three: the repeated red picture added no material.
		assertEquals(2, created.size());
		assertNotEquals(created.get(0)
		                       .getImages()
		                       .getImageNumber(), created.get(1)
		                                                 .getImages()
		                                                 .getImageNumber());
		for (Material<?> material : created)
		{
			int number = material.getImages()
			                     .getImageNumber();
			assertTrue(number > 1);
			// Name and code come from the number: number 2 gives "Material 02" and code "2"; %02d
			// pads only below 10.
			assertEquals(String.format("Material %02d", number), material.getName());
			assertEquals("" + number, material.getCode());
			assertNotNull(TestData.inTransaction(session -> ResourceItem.find(session, material.getImageId())));
		}
		// Only the two new images announce AddMaterialImage; the duplicate announces nothing.
		assertEquals(2, farmUpdates(target.getId(), FarmAction.AddMaterialImage).size());
	}

	/**
	 * Number 200 is held by an active material and by a deleted one: a new material takes another
	 * number, and only the active one is verified. After deleted 990 is reused, the next number
	 * steps over active 991.
	 */
	@Test
	void aDeletedNumberThatAnActiveMaterialHoldsIsNeitherReusedNorVerified()
	{
		// Port base 240, with server 2 given properties as in storeFarm so only COM240 lines are
		// checked below.
		Farm<?> own = TestData.farm(false, 240);
		TestData.shed(own)
		        .getServer(2)
		        .setProperties(new UWEGraderConnectionProperties<>().configureForLora2());
		// material() makes a new material on each call, so this call and the next make two
		// materials numbered 200: an active one with checksum 77 and a deleted one with checksum
		// 55.
		material(own, 200).getImages()
		                  .setChecksum(77);
		MaterialImage<?> deletedImage = material(own, 200).getImages();
		deletedImage.setChecksum(55);
		deletedImage.setDeleted(true);
		// 990 is held only by a deleted image and 991 by an active one, so after 990 is taken the
		// next create must step over 991 to 992.
		material(own, 990).getImages()
		                  .setDeleted(true);
		material(own, 991);
		TestData.store(own);
		assertEquals("success", TestBus.request("CreateMaterial", message(own, "fileName", "pink.png", "data", image(Color.PINK))));
		assertEquals("success", TestBus.request("CreateMaterial", message(own, "fileName", "cyan.png", "data", image(Color.CYAN))));
		// Five visible: material 1, active 200, 991, and the two creates at 990 and 992; the
		// deleted images do not count.
		List<Integer> numbers = TestData.stored(own.getId(), f -> f.getAllVisibleMaterials()
		                                                           .size() == 5)
		                                .getAllVisibleMaterials()
		                                .stream()
		                                .map(m -> m.getImages()
		                                           .getImageNumber())
		                                .toList();
		// Compared as a set, so the order of materials does not matter; the list goes into the
		// failure message.
		assertEquals(Set.of(1, 200, 990, 991, 992), new HashSet<>(numbers), numbers.toString());

		assertEquals("success", TestBus.request("VerifyAllMaterials", message(own)));
		// The deleted 200's checksum 55 must appear in no verify line, while the active 200 with
		// checksum 77 is asked for exactly once.
		assertTrue(TestBus.portLines("COM240 [Verify All Missing Materials] VerifyFileInformation server=1 grader=1 fileNumber=200 imageChecksum=55")
		                  .isEmpty());
		assertEquals(1, TestBus.portLines("COM240 [Verify All Missing Materials] VerifyFileInformation server=1 grader=1 fileNumber=200 imageChecksum=77")
		                       .size());
	}

	/**
	 * A material without an image is passed over when the next number is chosen.
	 */
	@Test
	void aMaterialWithoutAnImageDoesNotStopACreate()
	{
		Farm<?> own = TestData.farm(false, 1282);
		// A material with no image and no resource row, added straight into the default category
		// and stored with the farm.
		Material<?> bare = new Material<>();
		bare.setId(UUID.randomUUID());
		bare.setName("Bare");
		bare.setCategory(own.getMaterialCategory("Default Category"));
		bare.getCategory()
		    .getMaterials()
		    .add(bare);
		TestData.store(own);
		assertEquals("success", TestBus.request("CreateMaterial", message(own, "fileName", "red.png", "data", image(Color.RED))));
		assertEquals(2, TestData.stored(own.getId(), f -> f.getAllVisibleMaterials()
		                                                   .size() == 2)
		                        .getAllVisibleMaterials()
		                        .size());
	}

	/**
	 * An image with transparent parts, larger than the 150-pixel canvas or as large as it, is stored
	 * with those parts white.
	 */
	@ParameterizedTest
	@ValueSource(ints = {300, 150})
	void transparentPartsOfANewMaterialAreStoredWhite(int size) throws Exception
	{
		// Both parameter runs use port base 1284, each with its own newly stored farm.
		Farm<?> own = TestData.store(TestData.farm(false, 1284));
		// An ARGB image starts fully transparent; only the middle third is painted blue, so pixel
		// (2,2) stays transparent.
		BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = picture.getGraphics();
		graphics.setColor(Color.BLUE);
		graphics.fillRect(size / 3, size / 3, size / 3, size / 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", out);
		assertEquals("success", TestBus.request("CreateMaterial", message(own, "fileName", "clear.png", "data", Base64.getEncoder()
		                                                                                                             .encodeToString(out.toByteArray()))));
		// Picked by file name because the farm also holds material 1.
		Material<?> created = TestData.stored(own.getId(), f -> f.getAllVisibleMaterials()
		                                                         .size() == 2)
		                              .getAllVisibleMaterials()
		                              .stream()
		                              .filter(m -> "clear.png".equals(m.getImages()
		                                                               .getFileName()))
		                              .findFirst()
		                              .orElseThrow();
		byte[] stored = TestData.inTransaction(session -> ResourceItem.find(session, created.getImages()
		                                                                                  .getId())
		                                                              .chain(item -> item.getData(session)));
		// getRGB returns packed ARGB, and the true flag keeps the alpha in the Color. Pixel (2,2)
		// lies outside the blue square, which starts at 100 for size 300 and at 50 for size 150.
		Color corner = new Color(ImageIO.read(new ByteArrayInputStream(stored))
		                                .getRGB(2, 2), true);
		// Full alpha and each channel at least 240 counts as white; a pixel left transparent would
		// have alpha 0.
		assertTrue(corner.getAlpha() == 255 && corner.getRed() >= 240 && corner.getGreen() >= 240 && corner.getBlue() >= 240, corner.toString());
	}

	/**
	 * Grader 3 sits on server 2, which has no connection properties: the jobs take the defaults.
	 */
	@ParameterizedTest
	@CsvSource({"VerifyAllMaterials, 1260", "VerifyMaterial, 1262", "UploadAllMaterials, 1266"})
	void aGraderOnAServerWithoutConnectionPropertiesGetsTheDefaults(String address, int comPortBase)
	{
		// Each address gets its own port base, so the lines on base+1 come from this job only;
		// server 2 of this farm is given no properties.
		Farm<?> own = TestData.farm(false, comPortBase);
		Material<?> first = own.getMaterialByNumber(1);
		// Gives material 1 the same image id and file size setup as the shared material in
		// storeFarm.
		first.setImageId(first.getImages()
		                      .getId());
		first.getImages()
		     .setFileSize(bytes.length);
		TestData.store(own);
		// The message carries both materialId and selectedMaterials, so the same message serves
		// all three addresses.
		assertEquals("success", TestBus.request(address, message(own, "materialId", first.getId()
		                                                                                 .toString(), "selectedMaterials", selected(first.getImageId()))));
		// Passes if any line on the second port names grader 3 on server 2.
		assertTrue(TestBus.portLines("COM" + (comPortBase + 1) + " [")
		                  .stream()
		                  .anyMatch(line -> line.contains("server=2 grader=3")));
	}

	/**
	 * Server 2 has no connection properties and its grader 4 is disabled: the upload takes the
	 * defaults and verifies only the graders it sends the file to.
	 */
	@Test
	void uploadMaterialVerifiesOnlyTheGradersItSendsTheFileTo() throws Exception
	{
		Farm<?> own = TestData.store(TestData.farm(false, 1286));
		// The UploadMaterial queue takes raw JSON holding the farm, the packshed and the material
		// id under data.
		String json = "{\"farmId\":\"" + own.getId() + "\",\"packshedId\":\"" + TestData.shed(own)
		                                                                              .getId() + "\",\"data\":{\"materialId\":\"" + own.getMaterialByNumber(1)
		                                                                                                                               .getId() + "\"}}";
		assertEquals("done", TestBus.requestQueue("UploadMaterial", json));
		// Reads the task group from the first StartTaskGroup message that names this farm.
		JsonNode group = JSON.readTree(TestBus.sent("queue:StartTaskGroup", String.class, s -> s.contains(own.getId()
		                                                                                                    .toString()))
		                                      .get(0))
		                     .path("data")
		                     .path("taskGroup");
		List<Integer> verified = new ArrayList<>();
		// Messages with imageChecksum are the verify steps; their grader numbers must be 1, 2, 3
		// in order, with disabled grader 4 absent.
		group.path("messages")
		     .forEach(m -> {
			     if (m.has("imageChecksum"))
			     {
				     verified.add(m.path("graderNumber")
				                   .asInt());
			     }
		     });
		assertEquals(List.of(1, 2, 3), verified);
	}

	@Test
	void uploadAllMaterialsQueuesTheTransferStepsPerPort()
	{
		// Runs on the shared farm, whose server 2 has properties and whose grader 4 is disabled.
		assertEquals("success", TestBus.request("UploadAllMaterials", message(farm.getId(), "selectedMaterials", selected(one.getImageId()))));
		// On COM200 each of graders 1 and 2 gets its own file-transfer step, then the port gets
		// one transfer and one reset between pauses, then each grader gets a verify.
		assertEquals(List.of("SetFileTransfer1", "SetFileTransfer2", "Pause10Seconds", "TransferImage", "Pause10Seconds", "ResetGrader", "VerifyFileInformation1", "VerifyFileInformation2"),
		             commands(200, "Upload All Materials"));
		// Disabled grader 4 gets no transfer.
		assertEquals(List.of("SetFileTransfer3", "Pause10Seconds", "TransferImage", "Pause10Seconds", "ResetGrader"),
		             commands(201, "Upload All Materials").subList(0, 5));
	}

	/**
	 * The only material of the farm is made by CreateMaterial and selected by the id the materials
	 * list publishes for it.
	 */
	@Test
	void uploadAllAndCheckAllMaterialsTakeTheListedIdOfACreatedMaterial() throws Exception
	{
		Farm<?> target = TestData.farm(false, 260);
		TestData.shed(target)
		        .getServer(2)
		        .setProperties(new UWEGraderConnectionProperties<>().configureForLora2());
		// Empties every category, so the created material will be the farm's only one and list
		// entry 0.
		target.getMaterialCategories()
		      .forEach(category -> category.getMaterials()
		                                   .clear());
		TestData.store(target);
		assertEquals("success", TestBus.request("CreateMaterial", message(target.getId(), "fileName", "green.png", "data", image(Color.GREEN))));
		// No grader holds the new material yet.
		TestData.stored(target.getId(), f -> f.getAllMaterials()
		                                      .get(0)
		                                      .getImages()
		                                      .getMissingGraders() > 0);
		// The socket id marks which DataToWebClient message belongs to this test.
		assertEquals("done", TestBus.requestQueue("MaterialsListDataFetch", "{\"farmId\":\"" + target.getId() + "\",\"socketId\":\"socket-260\"}"));
		List<String> listed = new ArrayList<>();
		JsonNode list = JSON.readTree(TestBus.sent("queue:DataToWebClient", String.class, s -> s.contains("socket-260"))
		                                     .get(0))
		                    .path("data")
		                    .path("data");
		// All four graders, grader 4 included, are counted as missing the new material.
		assertEquals(4, list.get(0)
		                    .path("missingGraders")
		                    .asInt());
		list.forEach(m -> listed.add(m.path("id")
		                              .asText()));
		// Selects by the ids the list published; upload and check must map these back to the
		// material.
		UWEServerMessage request = message(target.getId(), "selectedMaterials", selected(listed.toArray()));
		// message(UUID) set the shared farm's packshed, so this farm's is put in its place.
		request.setPackshedId(TestData.shed(target)
		                              .getId());
		assertEquals("success", TestBus.request("UploadAllMaterials", request));
		assertEquals(List.of("SetFileTransfer1", "SetFileTransfer2", "Pause10Seconds", "TransferImage", "Pause10Seconds", "ResetGrader", "VerifyFileInformation1", "VerifyFileInformation2"),
		             commands(260, "Upload All Materials"));
		assertEquals("success", TestBus.request("CheckAllMaterials", request));
		// Check All sends only the verify steps, under its own group name on the same port.
		assertEquals(List.of("VerifyFileInformation1", "VerifyFileInformation2"), commands(260, "Check All Materials"));
	}

	@Test
	void uploadMaterialPublishesTheRedirectAndTheTaskGroup() throws Exception
	{
		String json = "{\"farmId\":\"" + farm.getId() + "\",\"packshedId\":\"" + TestData.shed(farm)
		                                                                              .getId() + "\",\"data\":{\"materialId\":\"" + one.getId() + "\"}}";
		assertEquals("done", TestBus.requestQueue("UploadMaterial", json));

		// Exactly one redirect to the verify page is sent for this farm.
		assertEquals(1, TestBus.sent("queue:RedirectUpdate", String.class, s -> s.contains(farm.getId()
		                                                                                        .toString()) && s.contains("materials/verify"))
		                       .size());
		JsonNode group = JSON.readTree(TestBus.sent("queue:StartTaskGroup", String.class, s -> s.contains(farm.getId()
		                                                                                                     .toString()))
		                                      .get(0))
		                     .path("data")
		                     .path("taskGroup");
		// The title carries the material's name, "Material 01" here.
		assertEquals("Upload Material 01", group.path("title")
		                                        .asText());
		List<String> transfers = new ArrayList<>();
		// Messages with partialChecksum are the transfers, recorded as port/grader; grader 4 on
		// COM201 is absent.
		group.path("messages")
		     .forEach(m -> {
			     if (m.has("partialChecksum"))
			     {
				     transfers.add(m.path("comPort")
				                    .asInt() + "/" + m.path("graderNumber")
				                                      .asInt());
			     }
		     });
		assertEquals(List.of("200/1", "200/2", "201/3"), transfers);
	}

	@Test
	void verifyAllMaterialsAsksEveryMissingGrader()
	{
		assertEquals("success", TestBus.request("VerifyAllMaterials", message(farm.getId())));
		assertEquals(List.of("VerifyFileInformation1", "VerifyFileInformation2"), commands(200, "Verify All Missing Materials"));
		// storeFarm sets no checksum, so the 100 comes with the farm TestData built; only COM200
		// is checked.
		assertEquals(1, TestBus.portLines("COM200 [Verify All Missing Materials] VerifyFileInformation server=1 grader=1 fileNumber=1 imageChecksum=100")
		                       .size());
	}

	/**
	 * Server 3, listed first, has grader 5 and no connection: the other servers' graders are asked.
	 */
	@Test
	void verifyAllMaterialsPassesOverAServerWithoutAConnection()
	{
		Farm<?> own = TestData.farm(false, 1280);
		// Adds server 3 with grader 5 at the front of the list and clears its connection, so the
		// job meets it before the others.
		TestData.shed(own)
		        .getServers()
		        .add(0, TestData.server(3, 0, null, 5)
		                        .setConnection(null));
		TestData.store(own);
		assertEquals("success", TestBus.request("VerifyAllMaterials", message(own)));
		// Graders 1 to 4 are still asked, on 1280 and 1281.
		assertEquals(List.of("VerifyFileInformation1", "VerifyFileInformation2"), commands(1280, "Verify All Missing Materials"));
		assertEquals(List.of("VerifyFileInformation3", "VerifyFileInformation4"), commands(1281, "Verify All Missing Materials"));
	}

	@Test
	void verifyMaterialAndCheckAllMaterialsSkipTheDisabledGrader()
	{
		assertEquals("success", TestBus.request("VerifyMaterial", message(farm.getId(), "materialId", one.getId()
		                                                                                              .toString())));
		// The group name ends with the material's name; on COM201 only grader 3 is asked.
		assertEquals(List.of("VerifyFileInformation3"), commands(201, "Verify Material Material 01"));
		assertEquals("success", TestBus.request("CheckAllMaterials", message(farm.getId(), "selectedMaterials", selected(one.getImageId()))));
		// The shared farm's graders 1 and 2 are asked on COM200, and only grader 3 on COM201.
		assertEquals(List.of("VerifyFileInformation1", "VerifyFileInformation2"), commands(200, "Check All Materials"));
		assertEquals(List.of("VerifyFileInformation3"), commands(201, "Check All Materials"));
	}

	@Test
	void eachGradersFileInformationIsStoredAsItsChecksum()
	{
		// Port base 210 keeps this farm apart from the shared one.
		Farm<?> own = TestData.store(TestData.farm(false, 210));
		for (int grader : new int[]{1, 2})
		{
			GetFileInformationAcknowledge ack = new GetFileInformationAcknowledge();
			ack.setGraderNumber(grader);
			// Strings "1" and "9" plus the grader number: the expected map {1=91, 2=92} on
			// material 1 shows the second string stored as each grader's checksum.
			ack.setContentString1("1");
			ack.setContentString2("9" + grader);
			assertEquals("success", TestBus.request("VerifyFileInformation", message(own, "message", ack)));
		}
		assertEquals(Map.of(1, 91, 2, 92), TestData.stored(own.getId(), f -> f.getMaterialByNumber(1)
		                                                                     .getImages()
		                                                                     .getGraderChecksums()
		                                                                     .size() == 2)
		                                           .getMaterialByNumber(1)
		                                           .getImages()
		                                           .getGraderChecksums());
	}

	/**
	 * One material's checksums, then every material's, then those of every material, pack
	 * instruction and block.
	 */
	@Test
	void checksumResetsClearWhatTheyName()
	{
		Farm<?> own = TestData.farm(false, 220);
		Material<?> first = own.getMaterialByNumber(1);
		Material<?> second = material(own, 2);
		PackInstruction instruction = new PackInstruction();
		instruction.setId(UUID.randomUUID());
		instruction.setName("PI A");
		instruction.setFileNumber(1);
		own.getPackInstructions()
		   .add(instruction);
		Block block = new Block();
		block.setId(UUID.randomUUID());
		own.getBlocks()
		   .add(block);
		// Gives each of the four holders one checksum, grader 1 mapped to 5, so a reset shows as a
		// count falling from 1 to 0.
		for (Map<Integer, Integer> checksums : List.of(first.getImages()
		                                                    .getGraderChecksums(), second.getImages()
		                                                                                 .getGraderChecksums(), instruction.getGraderChecksums(), block.getGraderChecksums()))
		{
			checksums.put(1, 5);
		}
		TestData.store(own);

		assertEquals("success", TestBus.request("ResetMaterialChecksum", message(own, "materialId", first.getId()
		                                                                                                 .toString())));
		// Counts in order material 1, material 2, pack instruction, block; each reset must clear
		// only what it names.
		assertEquals(List.of(0, 1, 1, 1), checksumCounts(own, List.of(0, 1, 1, 1)));
		assertEquals("success", TestBus.request("ResetAllMaterialChecksum", message(own)));
		assertEquals(List.of(0, 0, 1, 1), checksumCounts(own, List.of(0, 0, 1, 1)));
		assertEquals("success", TestBus.request("ResetAllChecksum", message(own)));
		assertEquals(List.of(0, 0, 0, 0), checksumCounts(own, List.of(0, 0, 0, 0)));
	}

	/**
	 * A material of the farm's default category with the image number and its picture stored.
	 */
	private static Material<?> material(Farm<?> farm, int number)
	{
		// The image id equals the material id, and the same id keys the inserted resource row.
		Material<?> material = new Material<>();
		material.setId(UUID.randomUUID());
		// "Material 0" plus the number gives "Material 02" for 2 and "Material 0200" for 200.
		material.setName("Material 0" + number);
		MaterialImage<?> image = new MaterialImage<>();
		image.setId(material.getId());
		image.setImageNumber(number);
		material.setImages(image);
		material.setImageId(image.getId());
		material.setCategory(farm.getMaterialCategory("Default Category"));
		material.getCategory()
		        .getMaterials()
		        .add(material);
		// Inserts the shared bytes right away, before the farm is stored, so each call adds a row
		// even for a material set as deleted later.
		TestData.insert("insert into resource_item (id, type, data) values (:id, 'MaterialImage', :data)", Map.of("id", image.getId(), "data", bytes));
		return material;
	}

	/**
	 * How many grader checksums materials 1 and 2, the pack instruction and the block hold as stored,
	 * once they are the counts expected.
	 */
	private static List<Integer> checksumCounts(Farm<?> farm, List<Integer> expected)
	{
		// Reads the counts in a fixed order: material 1, material 2, the first pack instruction,
		// the first block.
		Function<Farm<?>, List<Integer>> counts = f -> List.of(f.getMaterialByNumber(1)
		                                                        .getImages()
		                                                        .getGraderChecksums()
		                                                        .size(), f.getMaterialByNumber(2)
		                                                                  .getImages()
		                                                                  .getGraderChecksums()
		                                                                  .size(), f.getPackInstructions()
		                                                                            .get(0)
		                                                                            .getGraderChecksums()
		                                                                            .size(), f.getBlocks()
		                                                                                      .get(0)
		                                                                                      .getGraderChecksums()
		                                                                                      .size());
		// The same function serves as the condition handed to TestData.stored and builds the
		// returned list from the farm it gives back.
		return counts.apply(TestData.stored(farm.getId(), f -> counts.apply(f)
		                                                             .equals(expected)));
	}

	@Test
	void deleteAndRecompressChangeEachSelectedMaterialOnce()
	{
		// Port base 230 keeps this farm apart from the others.
		Farm<?> own = TestData.farm(false, 230);
		Material<?> first = own.getMaterialByNumber(1);
		// Material 1 of this farm gets its bytes under its image id, so both materials have stored
		// images to recompress.
		TestData.insert("insert into resource_item (id, type, data) values (:id, 'MaterialImage', :data)", Map.of("id", first.getImages()
		                                                                                                                   .getId(), "data", bytes));
		Material<?> second = material(own, 2);
		TestData.store(own);
		// The first material is listed twice; each handler must change it once, giving two
		// FarmUpdates, not three.
		MaterialDTO[] selection = selected(first.getId(), second.getId(), first.getId());

		assertEquals("success", TestBus.request("RecompressMaterial", message(own, "selectedMaterials", selection)));
		assertEquals(2, farmUpdates(own.getId(), FarmAction.RecompressMaterialImageAction).size());
		// Recompression is taken as stored once every material has a checksum timestamp.
		Farm<?> recompressed = TestData.stored(own.getId(), f -> f.getAllMaterials()
		                                                          .stream()
		                                                          .allMatch(m -> m.getImages()
		                                                                          .getChecksumTimestamp() != null));
		for (Material<?> material : recompressed.getAllMaterials())
		{
			byte[] encoded = TestData.inTransaction(session -> ResourceItem.find(session, material.getImages()
			                                                                                      .getId())
			                                                               .chain(item -> item.getData(session)));
			// Recomputed from the stored bytes: the file size must equal their length, and the
			// checksum must equal processImageForChecksum over their uppercase hex as UTF-8.
			assertEquals(List.of(encoded.length, material.getImages()
			                                             .processImageForChecksum(HexFormat.of()
			                                                                               .withUpperCase()
			                                                                               .formatHex(encoded)
			                                                                               .getBytes(StandardCharsets.UTF_8))), List.of(material.getImages()
			                                                                                                                                   .getFileSize(), material.getImages()
			                                                                                                                                                           .getChecksum()));
		}

		assertEquals("success", TestBus.request("DeleteMaterial", message(own, "selectedMaterials", selection)));
		assertTrue(TestData.stored(own.getId(), f -> f.getAllVisibleMaterials()
		                                              .isEmpty())
		                   .getAllVisibleMaterials()
		                   .isEmpty());
		// Delete also changes each material once, despite the duplicate in the selection.
		assertEquals(2, farmUpdates(own.getId(), FarmAction.DeleteMaterial).size());
	}

	@Test
	void noMaterialSelectedOnlyReplies()
	{
		// A random farm id that was never stored; empty selections must still reply success and
		// send no FarmUpdate.
		UUID farmId = UUID.randomUUID();
		assertEquals("success", TestBus.request("RecompressMaterial", message(farmId, "selectedMaterials", selected())));
		assertEquals("success", TestBus.request("DeleteMaterial", message(farmId, "selectedMaterials", selected())));
		// DeletedMaterial is sent with no data at all.
		assertEquals("success", TestBus.request("DeletedMaterial", message(farmId)));
		assertTrue(TestBus.sent("FarmUpdate", FarmIdentifiableAction.class, a -> farmId.equals(a.getServerMessage()
		                                                                                        .getFarmId()))
		                  .isEmpty());
	}

	@Test
	void anUnknownFarmFailsTheVerifyButNotTheImageFetch()
	{
		UUID unknown = UUID.randomUUID();
		// The error text names the address and the farm id.
		Exception failure = assertThrows(IllegalStateException.class, () -> TestBus.request("VerifyAllMaterials", message(unknown)));
		assertTrue(failure.getMessage()
		                  .contains("VerifyAllMaterials - Cannot find farm with ID: " + unknown), failure.getMessage());
		// The image fetch answers success for the same unknown id.
		assertEquals("success", TestBus.request("MaterialsFetchImagesToWebClient", message(unknown)));
	}

	@Test
	void buffersGoToTheMessagingServerAsGraderHexLines()
	{
		assertEquals("success", TestBus.request("MaterialsSendBuffersToMessagingServer", message(farm.getId())));

		Map<String, Object> data = TestBus.sent("ReceiveImageBufferFile", UWEServerMessage.class, m -> farm.getId()
		                                                                                                   .equals(m.getFarmId()))
		                                  .get(0)
		                                  .getData();
		// The expected hex is the PNG bytes in uppercase hex.
		String hex = HexFormat.of()
		                      .withUpperCase()
		                      .formatHex(bytes);
		assertEquals(hex, data.get("hex"));
		// imageData is Base64 of the hex broken into lines; removing the newlines gives the hex
		// back, and the first break at 64 means the first line holds 64 hex characters, 32 bytes.
		String lines = new String(Base64.getDecoder()
		                                .decode((String) data.get("imageData")), StandardCharsets.UTF_8);
		assertEquals(hex, lines.replace("\n", ""));
		assertEquals(64, lines.indexOf('\n'));
		assertEquals(1, data.get("materialNumber"));
		// The file name is the image id plus ".jpg", whatever format the bytes have.
		assertEquals(one.getImageId() + ".jpg", data.get("fileName"));
	}

	@Test
	void imagesGoToTheWebClientAsTheirBytes()
	{
		assertEquals("success", TestBus.request("MaterialsFetchImagesToWebClient", message(farm.getId())));

		Map<String, Object> data = TestBus.sent("SaveImageToDistAssetsDirectory", UWEServerMessage.class, m -> farm.getId()
		                                                                                                           .equals(m.getFarmId()))
		                                  .get(0)
		                                  .getData();
		// The web client gets the raw bytes as plain Base64, without the hex step used for the
		// messaging server.
		assertEquals(Base64.getEncoder()
		                   .encodeToString(bytes), data.get("imageData"));
		assertEquals(1, data.get("materialNumber"));
	}

	@Test
	void theMaterialsListGoesToTheAskingWebClient() throws Exception
	{
		// The socket id marks which DataToWebClient message belongs to this test.
		assertEquals("done", TestBus.requestQueue("MaterialsListDataFetch", "{\"farmId\":\"" + farm.getId() + "\",\"socketId\":\"socket-6\"}"));

		JsonNode data = JSON.readTree(TestBus.sent("queue:DataToWebClient", String.class, s -> s.contains("socket-6"))
		                                     .get(0))
		                    .path("data");
		assertEquals("MaterialsListWebUpdates", data.path("listener-name")
		                                            .asText());
		// The list sits under data.data; its first entry is the shared material 1.
		assertEquals(one.getId()
		                .toString(), data.path("data")
		                                 .get(0)
		                                 .path("id")
		                                 .asText());
	}

	@Test
	void aCreatedMaterialIsAnnouncedUnlessItWasAnAdd()
	{
		UUID announced = UUID.randomUUID();
		UUID added = UUID.randomUUID();
		// DoneAdd true marks an add; the other farm's message carries empty data.
		assertEquals("done", TestBus.requestQueue("CreatedMaterial", "{\"farmId\":\"" + added + "\",\"data\":{\"DoneAdd\":true}}"));
		assertEquals("done", TestBus.requestQueue("CreatedMaterial", "{\"farmId\":\"" + announced + "\",\"data\":{}}"));

		// The announced farm must get exactly one message with "Material Modified" on each of
		// these five queues.
		for (String queue : List.of("ToastsUpdate", "MaterialsSendBuffersToMessagingServer", "MaterialsFetchImagesToWebClient", "PackingShedsListDataFetch", "MaterialsListDataFetch"))
		{
			assertEquals(1, TestBus.sent("queue:" + queue, String.class, s -> s.contains(announced.toString()) && s.contains("Material Modified"))
			                       .size(), queue);
		}
		// The add sends no toast for its farm.
		assertTrue(TestBus.sent("queue:ToastsUpdate", String.class, s -> s.contains(added.toString()))
		                  .isEmpty());
	}
}
