/*
 * Set into a FarmIdentifiableAction through setFarmAction, these constants cover creating the
 * farm, adding sheds, servers, scanners, pack instructions, packing groups and material images,
 * deleting some of these, choosing the system shed and session, and setting or resetting
 * checksums.
 */
package za.co.uweassist.constants.actions;

/**
 * What a FarmUpdate consumer changes on the farm aggregate.
 */
public enum FarmAction
{
	CreateFarmAction,
	AddPackingShedAction,
	SetSystemPackingShedAction,
	SetSystemPackingSessionAction,
	AddServerAction,
	DeleteServerAction,
	AddScannerAction,
	UpdateGraderAction,
	AddMaterialImage,
	AddMaterialImageGraderChecksum,
	DeleteMaterial,
	RecompressMaterialImageAction,
	ResetMaterialImageChecksumsAction,
	ResetAllMaterialImageChecksumsAction,
	ResetAllChecksumsAction,
	AddPackInstructionAction,
	DeletePackInstructionAction,
	MovePackInstructionToBlockAction,
	SetPackInstructionChecksumsAction,
	ResetPackInstructionChecksumsAction,
	ResetAllPackInstructionChecksumsAction,
	AddPackingGroup,
	DeleteBlock,
	ResetBlockChecksumsAction,
	ResetAllBlockChecksumsAction
}
