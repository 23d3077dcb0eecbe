package za.co.uweassist.web.dto;

/**
 * An entry of the materials list sent to the web client; same shape as a material.
 */
public class MaterialListDTO extends MaterialDTO
{
}
