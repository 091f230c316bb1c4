/*
 * Bundles one personnel record with its card assignments and assigned profiles.
 */
package z9.drivers.autec.xmp.api.om

data class PersonnelRecordWithCardsAndProfiles(
    val personnelRecord: PersonnelRecord,
    val cardAssignmentRecords: List<CardAssignmentRecord>,
    val assignedProfiles: AssignedProfiles
)
