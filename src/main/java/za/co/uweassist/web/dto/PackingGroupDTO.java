package za.co.uweassist.web.dto;

import za.co.uweassist.web.dto.session.PackInstructionGroupDTO;

/**
 * A pack instruction group as created from the web client.
 */
public class PackingGroupDTO extends PackInstructionGroupDTO
{
}
