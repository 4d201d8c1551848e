/*
 * Models an application user as a set of JavaFX observable properties. Screens can bind to each
 * field through the xxxProperty() accessors, while the plain getters and setters read and write
 * the same values. Instances come from the constructors or from UserBuilder, which always ends in
 * the nine-argument constructor. Derived display values such as role label, icon, status, initials
 * and display name are computed on each call from the current property values. The full name is
 * the exception: it is stored when the object is built. Identity for equals and hashCode rests on
 * the id alone.
 */
package sn.quincaillerie.quincaillerie_desktop.model

import java.util.Locale

import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty

class User {
    private val idProp = SimpleStringProperty()
    private val emailProp = SimpleStringProperty()
    private val phoneProp = SimpleStringProperty()
    private val firstNameProp = SimpleStringProperty()
    private val lastNameProp = SimpleStringProperty()
    private val fullNameProp = SimpleStringProperty()
    private val roleProp = SimpleStringProperty()
    private val avatarProp = SimpleStringProperty()
    /**
     * New users start active and unverified. UserBuilder uses the same defaults, so a built user
     * with no active or verified call matches a plain User() on these flags.
     */
    private val activeProp = SimpleBooleanProperty(true)
    private val verifiedProp = SimpleBooleanProperty(false)

    constructor()

    constructor(id: String?, email: String?, phone: String?, firstName: String?, lastName: String?, role: String?) {
        this.idProp.set(id)
        this.emailProp.set(email)
        this.phoneProp.set(phone)
        this.firstNameProp.set(firstName)
        this.lastNameProp.set(lastName)
        this.roleProp.set(role)
        // A missing first or last name is left out, so no "null" shows and a user without names
        // gets an empty full name; this value is set once and not kept in sync by later
        // setFirstName or setLastName calls.
        this.fullNameProp.set(listOfNotNull(firstName, lastName).joinToString(" "))
    }

    /**
     * Delegates to the six-argument constructor first, so the full name is already derived from
     * the names before the avatar and flags are applied.
     */
    constructor(
        id: String?, email: String?, phone: String?, firstName: String?,
        lastName: String?, role: String?, avatar: String?, active: Boolean, verified: Boolean
    ) : this(id, email, phone, firstName, lastName, role) {
        this.avatarProp.set(avatar)
        this.activeProp.set(active)
        this.verifiedProp.set(verified)
    }

    // Getters JavaFX
    fun getId(): String? = idProp.get()
    fun setId(id: String?) = idProp.set(id)
    fun idProperty(): StringProperty = idProp

    fun getEmail(): String? = emailProp.get()
    fun setEmail(email: String?) = emailProp.set(email)
    fun emailProperty(): StringProperty = emailProp

    fun getPhone(): String? = phoneProp.get()
    fun setPhone(phone: String?) = phoneProp.set(phone)
    fun phoneProperty(): StringProperty = phoneProp

    fun getFirstName(): String? = firstNameProp.get()
    fun setFirstName(firstName: String?) = firstNameProp.set(firstName)
    fun firstNameProperty(): StringProperty = firstNameProp

    fun getLastName(): String? = lastNameProp.get()
    fun setLastName(lastName: String?) = lastNameProp.set(lastName)
    fun lastNameProperty(): StringProperty = lastNameProp

    /**
     * A null or empty stored full name falls back to the current names joined by a space. For
     * example, a stored "" with first name "Awa" and no last name gives "Awa", and no names at all
     * gives "".
     */
    fun getFullName(): String? {
        val fullName = fullNameProp.get()
        return if (fullName?.isNotEmpty() == true) fullName else listOfNotNull(firstNameProp.get(), lastNameProp.get()).joinToString(" ")
    }
    fun setFullName(fullName: String?) = fullNameProp.set(fullName)
    fun fullNameProperty(): StringProperty = fullNameProp

    fun getRole(): String? = roleProp.get()
    fun setRole(role: String?) = roleProp.set(role)
    fun roleProperty(): StringProperty = roleProp

    fun getAvatar(): String? = avatarProp.get()
    fun setAvatar(avatar: String?) = avatarProp.set(avatar)
    fun avatarProperty(): StringProperty = avatarProp

    fun isActive(): Boolean = activeProp.get()
    fun setActive(active: Boolean) = activeProp.set(active)
    fun activeProperty(): BooleanProperty = activeProp

    fun isVerified(): Boolean = verifiedProp.get()
    fun setVerified(verified: Boolean) = verifiedProp.set(verified)
    fun verifiedProperty(): BooleanProperty = verifiedProp

    // Méthodes utilitaires
    fun getRoleLabel(): String? {
        if (roleProp.get() == null) return "Utilisateur"
        return when (roleProp.get()) {
            "CLIENT" -> "Client"
            "SHOP_OWNER" -> "Propriétaire"
            "SUPER_ADMIN" -> "Super Administrateur"
            "DELIVERY" -> "Livreur"
            "EMPLOYEE" -> "Employé"
            else -> roleProp.get()
        }
    }

    /**
     * Unlike the label, an unknown role falls back to the same icon as a null role or CLIENT.
     */
    fun getRoleIcon(): String {
        if (roleProp.get() == null) return "👤"
        return when (roleProp.get()) {
            "CLIENT" -> "👤"
            "SHOP_OWNER" -> "🏪"
            "SUPER_ADMIN" -> "👑"
            "DELIVERY" -> "🚚"
            "EMPLOYEE" -> "👨‍💼"
            else -> "👤"
        }
    }

    /**
     * Inactivity is checked before verification, so a user who is both inactive and unverified
     * shows the inactive label. Only an active, verified user gets the active label.
     */
    fun getStatusLabel(): String = when {
        !activeProp.get() -> "❌ Inactif"
        !verifiedProp.get() -> "⏳ Non vérifié"
        else -> "✅ Actif"
    }

    /**
     * Uses the same order of checks as getStatusLabel, so each colour string pairs with the label
     * shown for that state.
     */
    fun getStatusColor(): String = when {
        !activeProp.get() -> "#ef4444"
        !verifiedProp.get() -> "#f59e0b"
        else -> "#10b981"
    }

    /**
     * Takes the first character of each name that is present and uppercases the pair with the
     * default locale. Names "moussa" and "diop" give "MD", and a missing last name gives just "M".
     */
    fun getInitials(): String {
        val first = firstNameProp.get()?.take(1) ?: ""
        val last = lastNameProp.get()?.take(1) ?: ""
        return (first + last).uppercase(Locale.getDefault())
    }

    /**
     * Same fallback as getFullName: the stored full name if non-empty, otherwise the current first
     * and last names.
     */
    fun getDisplayName(): String? {
        return if (fullNameProp.get()?.isNotEmpty() == true) {
            fullNameProp.get()
        } else {
            listOfNotNull(firstNameProp.get(), lastNameProp.get()).joinToString(" ")
        }
    }

    /**
     * Both shop owners and super administrators count as admins here.
     */
    fun isAdmin(): Boolean = roleProp.get() == "SUPER_ADMIN" || roleProp.get() == "SHOP_OWNER"

    fun isClient(): Boolean = roleProp.get() == "CLIENT"

    fun isDelivery(): Boolean = roleProp.get() == "DELIVERY"

    fun isEmployee(): Boolean = roleProp.get() == "EMPLOYEE"

    /**
     * A null email is printed as the text null inside the parentheses.
     */
    override fun toString(): String = "${getDisplayName()} (${emailProp.get()})"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val user = other as User
        // A user with a null id equals only itself, never another instance, even when every other
        // field matches.
        return getId() != null && getId() == user.getId()
    }

    /**
     * Keyed on the id like equals, so a null id hashes to 0 and equal users always share a hash.
     */
    override fun hashCode(): Int = getId()?.hashCode() ?: 0

    /**
     * Collects fields in mutable vars, and each setter returns the builder for chaining. build can
     * be called more than once, giving a new User each time.
     */
    class UserBuilder {
        private var id: String? = null
        private var email: String? = null
        private var phone: String? = null
        private var firstName: String? = null
        private var lastName: String? = null
        private var role: String? = null
        private var avatar: String? = null
        private var active = true
        private var verified = false

        fun id(id: String?) = apply { this.id = id }
        fun email(email: String?) = apply { this.email = email }
        fun phone(phone: String?) = apply { this.phone = phone }
        fun firstName(firstName: String?) = apply { this.firstName = firstName }
        fun lastName(lastName: String?) = apply { this.lastName = lastName }
        fun role(role: String?) = apply { this.role = role }
        fun avatar(avatar: String?) = apply { this.avatar = avatar }
        fun active(active: Boolean) = apply { this.active = active }
        fun verified(verified: Boolean) = apply { this.verified = verified }

        fun build(): User = User(
            this.id, this.email, this.phone, this.firstName,
            this.lastName, this.role, this.avatar, this.active, this.verified
        )
    }

    companion object {
        /**
         * Entry point for chained construction, for example
         * User.builder().firstName(...).role("CLIENT").build().
         */
        fun builder(): UserBuilder = UserBuilder()
    }
}
