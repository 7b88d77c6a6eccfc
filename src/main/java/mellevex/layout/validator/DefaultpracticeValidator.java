package mellevex.layout.validator;

public class DefaultpracticeValidator extends DBValidator{
	public DefaultpracticeValidator(){
	}

	/**
	 * PIUD is mandatory
	 */
	 protected void preValidate() {
		 setMandatoryError("PIUD");
	}

	/**
	 * Check to make sure there is no other practice with the same PIUD 
	 */
	public void validate() {
		// Another practicePage record with the same PIUD is reported; preValidate already requires
		// PIUD.
		mustBeUnique("PIUD", "practicePage", false);  // check uniqueness
	}
}
