package inferno.sim.steering.inverse;

/**
 * Chosen by ordinal through the SocialDistance.METHOD property, so reordering changes meaning.
 */
enum Method { 
   /** 
    * Minimizes average distance of all moves out of social safety distance.
    */
   AVG_DIST,
   
   /** 
    * Maximize minimal out-of-social-safety-distance ratio.
    */
   MIN_DIST,
   
   /**
    * Minimize average inverse costs among moves out of social safety distance.
    */
   AVG_INV_COST,
}
