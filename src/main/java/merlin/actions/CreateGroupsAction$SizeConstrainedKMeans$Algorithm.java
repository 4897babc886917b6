package merlin.actions;

/**
 * Enum specifying the available clustering algorithms.
 */
enum CreateGroupsAction$SizeConstrainedKMeans$Algorithm {
    /**
     * Renaming a constant changes what name() returns and valueOf() accepts.
     */
    K_MEANS, K_MEDOIDS
}
