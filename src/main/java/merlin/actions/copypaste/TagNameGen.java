/*
 * Names pasted tags: the old name with a copy suffix, numbered by iter when iter is not null.
 */
package merlin.actions.copypaste;

import merlin.Intl;

final class TagNameGen implements CopyPasteUtil$INameGenerator {
	
	@Override
	public String generate(String oldName, Integer iter) {
		return (iter==null) 
			? String.format(Intl.intl("%s_copy"), oldName) 
			: String.format(Intl.intl("%s_copy%d"), oldName, iter)
		;
	}
}
