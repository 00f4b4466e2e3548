/*
 * Sets a token claim from the first value of the X-API-ACCOUNT request header, for access tokens,
 * ID tokens and userinfo responses. The static block builds the admin configuration once: a claim
 * name field and the switches for which tokens get the claim. Keycloak calls setClaim for each
 * token it builds, which reads the header and hands the value to OIDCAttributeMapperHelper.
 */
package ar.com.valteria;

import java.util.ArrayList;
import java.util.List;

import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.oidc.mappers.AbstractOIDCProtocolMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAccessTokenMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAttributeMapperHelper;
import org.keycloak.protocol.oidc.mappers.OIDCIDTokenMapper;
import org.keycloak.protocol.oidc.mappers.UserInfoTokenMapper;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.representations.IDToken;

public class ApiAccountMapper extends AbstractOIDCProtocolMapper implements OIDCAccessTokenMapper, OIDCIDTokenMapper, UserInfoTokenMapper {
  /**
   * Filled once by the static block and shared by every instance; getConfigProperties returns this
   * same list.
   */
  private static final List<ProviderConfigProperty> configProperties = new ArrayList<ProviderConfigProperty>();
  public static final String PROVIDER_ID = "oidc-api-account-mapper";


  static {
      OIDCAttributeMapperHelper.addTokenClaimNameConfig(configProperties);
      OIDCAttributeMapperHelper.addIncludeInTokensConfig(configProperties, ApiAccountMapper.class);
  }

  public String getDisplayCategory() {
      return TOKEN_MAPPER_CATEGORY;
  }

  public String getDisplayType() {
      return "Api Account Mapper";
  }

  public String getHelpText() {
      return "Adds apiAccount to JWT from header";
  }

  @Override
  public List<ProviderConfigProperty> getConfigProperties() {
      return configProperties;
  }

  @Override
  public String getId() {
      return PROVIDER_ID;
  }

  @Override
  public int getPriority() {
     // OriginMapper reads a claim named apiAccount and has priority 50, higher than this 40.
     return 40;
  }

  @Override
  protected void setClaim(IDToken token, ProtocolMapperModel mappingModel, UserSessionModel userSession, KeycloakSession keycloakSession, ClientSessionContext clientSessionCtx) {
    List<String> accounts = keycloakSession.getContext().getRequestHeaders().getRequestHeader("X-API-ACCOUNT");
    String apiAccount = null;
    // Only the first header value is used; with no header, null goes to mapClaim.
    if (!accounts.isEmpty()) {
        apiAccount = accounts.get(0);
    }

    // The claim name and target tokens come from the mappingModel settings declared in the static
    // block.
    OIDCAttributeMapperHelper.mapClaim(token, mappingModel, apiAccount);
  }
}
