/*
 * Mutable bean describing one scan finding: a numeric code, a name, the matched content, the file
 * it was found in, and a category from the nested enum.
 */
package webapi.beans;

public class InvalidItemInfo {

	// 0 : 正常应用，不含有非法rating或API
	// 1 : SDK : 非法SDK
	// 2 : KEYWORD : 非法API
	// 3 : PERMISSION: 敏感权限
	// 4 : OTHER : other invalid
	public enum InvalidType {
		/**
		 * The constants are declared in the same order as the numbered list above, so each
		 * constant's ordinal() equals its number there.
		 */
		NON_INVALID_ITEM, SDK, KEYWORD, PERMISSION, OTHER;
	};
	
	/**
	 * Set independently of type; nothing in this class keeps the two in agreement.
	 */
	int code;
	String name;
	String scanContent;
	String scanFile;
	InvalidType type;
	
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getScanContent() {
		return scanContent;
	}
	public void setScanContent(String scanContent) {
		this.scanContent = scanContent;
	}
	public String getScanFile() {
		return scanFile;
	}
	public void setScanFile(String scanFile) {
		this.scanFile = scanFile;
	}
	public InvalidType getType() {
		return type;
	}
	public void setType(InvalidType type) {
		this.type = type;
	}
	
}
