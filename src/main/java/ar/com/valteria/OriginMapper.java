/*
 * Sets a configurable token claim to an origin label chosen from the apiAccount claim already on
 * the token. The static block registers a claim name field and token-inclusion switches, shared by
 * all instances. setClaim reads apiAccount from the token's other claims, so it only sees a value
 * if another mapper has put it there under that exact top-level name. Its priority of 50 sits
 * above ApiAccountMapper's 40.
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

public class OriginMapper extends AbstractOIDCProtocolMapper implements OIDCAccessTokenMapper, OIDCIDTokenMapper, UserInfoTokenMapper {
  private static final List<ProviderConfigProperty> configProperties = new ArrayList<ProviderConfigProperty>();
  public static final String PROVIDER_ID = "oidc-origin-mapper";


  static {
      OIDCAttributeMapperHelper.addTokenClaimNameConfig(configProperties);
      OIDCAttributeMapperHelper.addIncludeInTokensConfig(configProperties, OriginMapper.class);
  }

  public String getDisplayCategory() {
      return TOKEN_MAPPER_CATEGORY;
  }

  public String getDisplayType() {
      return "Origin Mapper";
  }

  public String getHelpText() {
      return "Add keycloack or policycenter to origin";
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
     return 50;
  }

  @Override
  protected void setClaim(IDToken token, ProtocolMapperModel mappingModel, UserSessionModel userSession, KeycloakSession keycloakSession, ClientSessionContext clientSessionCtx) {
    // A non-String value under apiAccount makes this cast throw ClassCastException.
    String apiAccount = (String) token.getOtherClaims().get("apiAccount");
    // Kept when apiAccount is missing or matches neither value below.
    String origin = "keycloack";
    // Comparisons are exact and case-sensitive, so "portal-productor" yields "policycenter" and
    // "portal-interno" yields "LSegEmployee".
    if (apiAccount != null && apiAccount.equals("portal-productor")){
      origin = "policycenter";
    }
    else if (apiAccount != null && apiAccount.equals("portal-interno")){
      origin = "LSegEmployee";
    }
    // The chosen label goes under whatever claim name the mapper is configured with, which need
    // not be "origin".
    OIDCAttributeMapperHelper.mapClaim(token, mappingModel, origin);
  }
}
