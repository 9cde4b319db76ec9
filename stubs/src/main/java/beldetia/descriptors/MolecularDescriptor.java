package beldetia.descriptors;

/**
 * Stand-in for the chemistry toolkit's molecular descriptor (a computed fingerprint or property
 * of molecules stored with a structure table). The program only lists them by type.
 */
public class MolecularDescriptor {
}
