/*
 * Generic search helpers used by the script APIs to look up objects in one or more collections.
 * Exact-name lookups return the first object whose name equals the argument, and the findAll
 * variants compile the name as a regular expression and collect every object with a name that
 * matches it in full. Collections are searched in argument order and elements in iteration order,
 * so the result order follows the inputs.
 */
package inferno.sim.scripting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ScriptingUtil
{
   /**
    * @param name value to search for
    * @param getName function returning the name of an element
    * @param setComparable generic list input to search 
    * @return first matching element, or null
    */
   @SuppressWarnings("unchecked")
   public static Serializable find(String name, Function<Serializable,String> getName, Collection<? extends Serializable>... setComparable)
   {
      // Wraps the name function in an equality predicate and reuses the predicate-based find.
      return ScriptingUtil.find((x) -> {return name.equals(getName.apply(x));}, setComparable);
   }
   
   public static Serializable findMultiName(String name, Function<Serializable,Stream<String>> getNames, Collection<? extends Serializable>... setComparable)
   {
      // Matches when any of the object's names equals the argument.
      return ScriptingUtil.find((x) -> {return getNames.apply(x).anyMatch(name::equals);}, setComparable);
   }

   @SuppressWarnings("unchecked")
   public static Serializable find(Predicate<Serializable> isMatch, Collection<? extends Serializable>... setComparable)
   {
      // Returns as soon as a match is found, so later collections are never read once an earlier
      // one has matched.
      for(var s : setComparable)
      {
         for(Serializable element : s)
         {
            if(isMatch.test(element))
               return element;
         }
      }
      return null;
   }
   
   public static List<? extends Serializable> findAll(String name, Function<Serializable,String> getName, Collection<? extends Serializable>... setComparable)
   {
      // Turns the single name into a stream of one name, or none when it is null, so objects
      // without a name are skipped instead of matched.
      return ScriptingUtil.findAllMultiName(name, (x)-> {var n = getName.apply(x); return n!=null ? Stream.of(n) : Stream.empty();}, setComparable);
   }
   public static List<Serializable> findAllMultiName(String name, Function<Serializable,Stream<String>> getName, Collection<? extends Serializable>... setComparable)
   {
      // An invalid regular expression throws PatternSyntaxException before any element is
      // examined.
      var pattern = Pattern.compile(name);
      // matches() needs the whole name to match: "door.*" matches "door1" but not "frontdoor", and
      // null names never match.
      return ScriptingUtil.findAll((x) -> {return getName.apply(x).anyMatch((y) -> { return y!=null && pattern.matcher(y).matches();});}, setComparable);
   }
      
   public static List<Serializable> findAll(Predicate<Serializable> isMatch, Collection<? extends Serializable>... setComparable)
   {
      // Every matching element is kept in order, and duplicates across collections appear as many
      // times as they occur.
      var retval = new ArrayList<Serializable>();
      for(var s : setComparable)
      {
         for(Serializable element : s)
         {
            if(isMatch.test(element))
               retval.add(element);
         }
      }
      return retval;
   }


}
